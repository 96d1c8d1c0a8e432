/*
 * Stand-in for the Lokalise Android SDK (com.lokalise.sdk), a localisation service that cannot be
 * had here. It does for this app what the app asks of the SDK, and no more: it keeps the locale
 * chosen with setLocale, makes it the default Locale (so formats follow it), applies it to the
 * application's resources, and LokaliseContextWrapper.wrap gives each screen a context whose
 * configuration carries it. No strings are fetched over the air.
 */
package com.lokalise.sdk

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object Lokalise {

    private var appContext: Context? = null

    /** The locale set with setLocale; null until then, and the device locale applies. */
    @Volatile
    var locale: Locale? = null
        private set

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    @JvmStatic
    fun setLocale(language: String) {
        val newLocale = Locale.forLanguageTag(language)
        locale = newLocale
        Locale.setDefault(newLocale)
        appContext?.resources?.let { resources ->
            val config = Configuration(resources.configuration)
            config.setLocale(newLocale)
            @Suppress("DEPRECATION")
            resources.updateConfiguration(config, resources.displayMetrics)
        }
    }
}
