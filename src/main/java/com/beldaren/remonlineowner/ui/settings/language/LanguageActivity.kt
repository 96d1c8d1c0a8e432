/*
 * Shows a radio list of three interface languages and switches the app between them. On creation
 * it ticks the button for the language code the view model reads from settings, with English as
 * the fallback, and then listens for changes. If a pick differs from the language of the running
 * configuration, it goes to Lokalise and is saved to shared preferences with a changed flag. The
 * activity is then recreated so its resources reload. Back and up navigation both leave through
 * onBackPressed, which plays a custom exit transition.
 */
package com.beldaren.remonlineowner.ui.settings.language

import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.widget.RadioGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.lokalise.sdk.Lokalise
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.ui.BaseActivity
import timber.log.Timber

class LanguageActivity : BaseActivity() {

    private lateinit var languageViewModel: LanguageViewModel
    private lateinit var radioGroup: RadioGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        // viewModelFactory is inherited from BaseActivity. Here the model is used only to read the
        // saved language code.
        languageViewModel = ViewModelProvider(this, viewModelFactory).get(LanguageViewModel::class.java)
        //Tool bar
        val toolbar: Toolbar = findViewById(R.id.language_toolbar)
        // Requests dark status-bar icons. API 30 and above uses WindowInsetsController, where the
        // mask limits the change to that one appearance bit. Older releases assign the deprecated
        // system UI flag, which overwrites any other visibility flags on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.windowInsetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Tints the back arrow with the primary blue. The safe call skips the tint when the
        // toolbar has no navigation icon.
        toolbar.navigationIcon
                ?.setColorFilter(resources.getColor(R.color.blue_primary),
                        PorterDuff.Mode.SRC_ATOP)
        radioGroup = findViewById(R.id.language_radio_group)
        // The initial check runs before the listener is attached, so it triggers no locale switch.
        // Any code other than es or pl, for example de, shows English as selected.
        when (languageViewModel.getLang()) {
            "en" -> radioGroup.check(R.id.language_radio_button_en)
            "es" -> radioGroup.check(R.id.language_radio_button_es)
            "pl" -> radioGroup.check(R.id.language_radio_button_pl)
            else -> radioGroup.check(R.id.language_radio_button_en)
        }

        // Each branch follows the same steps for its own code. The comparison is against the
        // running configuration, not the saved preference. So picking the language already in use
        // does nothing, even when the saved value differs.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.language_radio_button_en -> {
                    Timber.d("Language EN")
                    // Configuration.locale is deprecated in favour of getLocales(). Here it gives
                    // the bare language code, for example en for an en_US locale.
                    val currentLocale = resources.configuration.locale.language
                    // prefsLocale is read only for the debug log below and plays no part in
                    // deciding whether to switch.
                    val prefsLocale =
                        getSharedPreferences(
                            getString(R.string.prefs_name),
                            MODE_PRIVATE
                        )
                            .getString(
                                resources.getString(R.string.prefs_locale),
                                "en"
                            )
                    Timber.d("Current locale: $currentLocale")
                    Timber.d("Prefs locale: $prefsLocale")
                    if (currentLocale != "en"){
                        Lokalise.setLocale("en")
                        // Two separate edits go to the same preferences file: the new language
                        // code, and a true flag under prefs_locale_changed. apply persists each
                        // edit asynchronously.
                        getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE)
                            .edit()
                            .putString(
                                resources.getString(R.string.prefs_locale),
                                "en"
                            )
                            .apply()
                        getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE)
                            .edit()
                            .putBoolean(
                                resources.getString(R.string.prefs_locale_changed),
                                true
                            )
                            .apply()
                        // recreate rebuilds this activity under the new locale. The next onCreate
                        // ticks the button again from getLang.
                        recreate()
                    }
                }
                // Same steps as the English branch, using the code es.
                R.id.language_radio_button_es -> {
                    Timber.d("Language ES")
                    val currentLocale = resources.configuration.locale.language
                    val prefsLocale =
                        getSharedPreferences(
                            getString(R.string.prefs_name),
                            MODE_PRIVATE
                        )
                            .getString(
                                resources.getString(R.string.prefs_locale),
                                "en"
                            )
                    Timber.d("Current locale: $currentLocale")
                    Timber.d("Prefs locale: $prefsLocale")
                    if (currentLocale != "es"){
                        Lokalise.setLocale("es")
                        getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE)
                            .edit()
                            .putString(
                                resources.getString(R.string.prefs_locale),
                                "es"
                            )
                            .apply()
                        getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE)
                            .edit()
                            .putBoolean(
                                resources.getString(R.string.prefs_locale_changed),
                                true
                            )
                            .apply()
                        recreate()
                    }
                }
                // Same steps as the English branch, using the code pl.
                R.id.language_radio_button_pl -> {
                    Timber.d("Language PL")
                    val currentLocale = resources.configuration.locale.language
                    val prefsLocale =
                        getSharedPreferences(
                            getString(R.string.prefs_name),
                            MODE_PRIVATE
                        )
                            .getString(
                                resources.getString(R.string.prefs_locale),
                                "en"
                            )
                    Timber.d("Current locale: $currentLocale")
                    Timber.d("Prefs locale: $prefsLocale")
                   if (currentLocale != "pl"){
                       Lokalise.setLocale("pl")
                       getSharedPreferences(getString(R.string.prefs_name),
                           MODE_PRIVATE)
                           .edit()
                           .putString(
                               resources.getString(R.string.prefs_locale),
                               "pl"
                           )
                           .apply()
                       getSharedPreferences(getString(R.string.prefs_name),
                           MODE_PRIVATE)
                           .edit()
                           .putBoolean(
                               resources.getString(R.string.prefs_locale_changed),
                               true
                           )
                           .apply()
                       recreate()
                   }
                }
            }
        }
    }

    /**
     * The default back handling finishes the activity first, and then the custom exit animation
     * replaces the default one.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_left_right)
    }

    /**
     * The toolbar's up arrow is routed through onBackPressed so it gets the same exit transition.
     * Returning true marks the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
