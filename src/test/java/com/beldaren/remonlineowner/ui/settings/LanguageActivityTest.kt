/*
 * Robolectric tests of the language picker. On start, the checked radio button follows the
 * rem_locale preference. Checking another button stores the choice, sets the Lokalise locale, and
 * yields a new resumed activity whose resources, toolbar title and date formatting are in that
 * language. Lokalise's locale and the default Locale are process-wide, so tearDown restores both
 * after each test.
 */
package com.beldaren.remonlineowner.ui.settings

import android.content.Context
import android.widget.RadioGroup
import androidx.appcompat.widget.Toolbar
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.TestApp
import com.beldaren.remonlineowner.extentions.toDate
import com.beldaren.remonlineowner.ui.settings.language.LanguageActivity
import com.lokalise.sdk.Lokalise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LanguageActivityTest {

    private val prefs get() = TestApp.app.getSharedPreferences("rem_prefs", Context.MODE_PRIVATE)
    /**
     * Captured when the test instance is created, before the test changes anything, so tearDown
     * can put it back.
     */
    private val defaultLocale = Locale.getDefault()

    @Before
    fun setUp() {
        TestApp.server
    }

    @After
    fun tearDown() {
        // The stand-in keeps the chosen locale in a static field: back to "none chosen" for the next test.
        Lokalise::class.java.getDeclaredField("locale").apply { isAccessible = true }.set(Lokalise, null)
        Locale.setDefault(defaultLocale)
    }

    /**
     * The single activity now in RESUMED, or null when there is none or more than one.
     * singleOrNull keeps a moment with two activities from being taken as the result.
     */
    private fun resumed() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).singleOrNull()

    private fun LanguageActivity.checked() = findViewById<RadioGroup>(R.id.language_radio_group).checkedRadioButtonId

    @Test
    fun choosingSpanishStoresItAndRecreatesTheScreenInSpanish() {
        // commit() writes synchronously, so the value is in place before the activity reads it
        // during setup.
        prefs.edit().putString("rem_locale", "en").commit()
        val screen = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        assertEquals(R.id.language_radio_button_en, screen.checked())

        screen.findViewById<RadioGroup>(R.id.language_radio_group).check(R.id.language_radio_button_es)
        // The screen replaces itself. The wait ends only when the resumed activity is a different
        // instance from the first one (=== compares identity).
        TestApp.waitFor { resumed().let { it != null && it !== screen } }
        val recreated = resumed() as LanguageActivity
        assertEquals("es", prefs.getString("rem_locale", null))
        assertTrue(prefs.getBoolean("rem_locale_changed", false))
        assertEquals("es", Lokalise.locale!!.language)
        assertEquals("es", recreated.resources.configuration.locales[0].language)
        assertEquals(R.id.language_radio_button_es, recreated.checked())
        assertEquals("Idioma", recreated.findViewById<Toolbar>(R.id.language_toolbar).title)
        // 15 June 2023, 12:00 UTC: the app's date formatting names the month in Spanish.
        assertTrue(1686830400000L.toDate(context = recreated).contains("junio"))
    }

    @Test
    fun preselectsStoredLanguageAndEnglishForOthers() {
        // A stored pl keeps its own button, while a stored ru is expected to fall back to the
        // English button.
        for ((lang, button) in listOf("pl" to R.id.language_radio_button_pl, "ru" to R.id.language_radio_button_en)) {
            prefs.edit().putString("rem_locale", lang).commit()
            assertEquals(button, Robolectric.buildActivity(LanguageActivity::class.java).setup().get().checked())
        }
    }
}
