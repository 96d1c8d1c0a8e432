/*
 * Stand-in for the Lokalise Android SDK's LokaliseContextWrapper (com.lokalise.sdk), a localisation
 * service that cannot be had here. wrap(context) returns a context whose configuration carries the
 * locale chosen with Lokalise.setLocale, so the screen's resources follow it; without a chosen
 * locale the context keeps the device locale.
 */
package com.lokalise.sdk

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

class LokaliseContextWrapper(base: Context) : ContextWrapper(base) {

    companion object {
        @JvmStatic
        fun wrap(context: Context): Context {
            val locale = Lokalise.locale ?: return LokaliseContextWrapper(context)
            Locale.setDefault(locale)
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            return LokaliseContextWrapper(context.createConfigurationContext(config))
        }
    }
}
