/*
 * Robolectric tests of the settings tab inside MainActivity. settingsTab signs in, optionally
 * stores a language, builds MainActivity and switches the bottom navigation to settings. The tests
 * then check the profile and language labels, intents started by link rows, calls recorded on the
 * Intercom client, the show-coins switch, biometric sign-in through Robolectric's BiometricPrompt
 * shadow, and what logout clears or keeps. State carried between steps lives in the rem_prefs
 * preferences, the Android key store and the test server.
 */
package com.beldaren.remonlineowner.ui.settings

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.TestApp
import com.beldaren.remonlineowner.ui.MainActivity
import com.beldaren.remonlineowner.ui.dialogs.FingerPrintOfferDialog
import com.beldaren.remonlineowner.ui.login.LoginActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.intercom.android.sdk.Intercom
import java.security.KeyStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    private val prefs get() = TestApp.app.getSharedPreferences("rem_prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        TestApp.server
    }

    /** MainActivity with a signed-in owner, switched to the settings tab. */
    private fun settingsTab(lang: String? = null, login: String? = "owner@demo.test"): MainActivity {
        login?.let { TestApp.signIn(it) }
        lang?.let { prefs.edit().putString("rem_locale", it).commit() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.botton_nav_menu).selectedItemId = R.id.settings_fragment_nav
        // Settings views may not exist right after the tab change. Waiting for the logout button
        // ensures the fragment's layout is in place before callers look up its views.
        TestApp.waitFor { main.findViewById<View>(R.id.settings_button_logout) != null }
        return main
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.clickOpens(id: Int): Intent {
        findViewById<View>(id).performClick()
        return TestApp.nextStartedActivity()
    }

    @Test
    fun showsProfileAndOpensLinksIntercomAndStoresShowCoins() {
        val main = settingsTab("es")

        assertEquals("Olena Kovalenko", main.text(R.id.profile_user_name))
        assertEquals("owner@demo.test", main.text(R.id.profile_user_email))
        assertEquals("+38 (050) 111-22-33", main.text(R.id.profile_user_phone))
        assertEquals("Español", main.text(R.id.settings_value_language))
        assertEquals("Version 1.8.2", main.text(R.id.about_version))

        // With Spanish stored, the help page address carries a language segment. With Polish, in
        // the next test, it does not, so only some languages get their own help page.
        assertEquals("https://help.brand-a.example/es/", main.clickOpens(R.id.settings_base_frame).dataString)
        assertEquals("https://brand-a.example/privacy-policy/", main.clickOpens(R.id.settings_politic_frame).dataString)
        val rate = main.clickOpens(R.id.settings_rate_frame)
        assertEquals("https://play.google.com/store/apps/details?id=${main.packageName}", rate.dataString)
        // The rating intent is pinned to the Play Store app's package instead of being left to any
        // handler.
        assertEquals("com.android.vending", rate.`package`)

        main.findViewById<View>(R.id.settings_button_support).performClick()
        main.findViewById<View>(R.id.settings_error_frame).performClick()
        // Opening support must pass the stored language to Intercom as the language override. The
        // two clicks must show the messenger and then the composer, in that order.
        assertEquals("es", Intercom.client().userAttributes!!.languageOverride)
        assertEquals(listOf("messenger", "message_composer"), Intercom.client().displayedScreens)

        val coins = main.findViewById<SwitchCompat>(R.id.appearance_switch_show_coins)
        main.findViewById<View>(R.id.appearance_frame_show_coins).performClick()
        assertTrue(coins.isChecked && prefs.getBoolean("rem_show_coins", false))
        main.findViewById<View>(R.id.appearance_frame_show_coins).performClick()
        assertFalse(coins.isChecked || prefs.getBoolean("rem_show_coins", true))
    }

    @Test
    fun helpPageFollowsLanguageUnknownLanguageShowsEnglishAndEmptyPhoneIsHidden() {
        val main = settingsTab("pl", "maria@demo.test")
        assertEquals("Polski", main.text(R.id.settings_value_language))
        // This user has no phone, so the phone row is removed from layout with GONE instead of
        // showing an empty label.
        assertEquals(View.GONE, main.findViewById<View>(R.id.profile_user_phone).visibility)
        assertEquals("https://help.brand-a.example/", main.clickOpens(R.id.settings_base_frame).dataString)

        // A second MainActivity on the same session, with a language code that has no label, falls
        // back to English.
        val other = settingsTab("de", login = null)
        assertEquals("English", other.text(R.id.settings_value_language))
    }

    @Test
    fun biometricSwitchTurnsSignInOnThroughPromptAndOffAgain() {
        val main = settingsTab()
        val switch = main.findViewById<SwitchCompat>(R.id.settings_switch_fingerprint)
        assertTrue(switch.isEnabled && !switch.isChecked)

        main.findViewById<View>(R.id.settings_frame_fingerprint).performClick()
        // The success call acts on the current prompt, so the test waits until the click has shown
        // one.
        TestApp.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        TestApp.waitFor { switch.isChecked }
        assertTrue(prefs.getBoolean("rem_fingerprint", false))
        // A successful prompt must store credentials under rem_creds; the empty default makes a
        // missing key fail.
        assertTrue(prefs.getString("rem_creds", "")!!.isNotEmpty())

        // Turning biometrics off needs no prompt: the second click unchecks the switch and clears
        // the flag.
        main.findViewById<View>(R.id.settings_frame_fingerprint).performClick()
        TestApp.waitFor { !switch.isChecked }
        assertFalse(prefs.getBoolean("rem_fingerprint", true))

        // With biometrics off again, a fresh MainActivity is expected to offer them through
        // FingerPrintOfferDialog.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestApp.waitFor { again.supportFragmentManager.fragments.any { it is FingerPrintOfferDialog } }
    }

    @Test
    fun logoutDropsFcmClearsSessionRoomAndFiltersAndOpensLogin() {
        val settings = TestApp.app.settingsDataSource
        settings.setDeviceToken("settings-logout-fcm")
        // Builds a full session first: a real login, then employees loaded into the repository, so
        // logout has real data to remove.
        runBlocking { TestApp.app.repository.loginWithCreds("owner@demo.test", "owner-pass") }
        runBlocking(Dispatchers.IO) { TestApp.app.repository.loadEmployees() }
        val employees = TestApp.app.repository.getEmployees()
        // LiveData delivers values only to an active observer; without this one, value could stay
        // stale and the checks on it would mean nothing.
        employees.observeForever { }
        TestApp.waitFor { !employees.value.isNullOrEmpty() }
        // Creates the key store key and rem_creds that logout has to remove. The assert below
        // confirms both exist, so the final checks prove a deletion.
        settings.encryptTokensPair()
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        assertTrue(keys.getKey("rem_bio_secret_key", null) != null && prefs.contains("rem_creds"))
        val main = settingsTab()
        // Biometric use and a report filter flag are set after the screen is built, so logout has
        // both to clear.
        settings.setFingerprintAuth(true)
        prefs.edit().putBoolean("report_filter_active", true).commit()

        main.findViewById<View>(R.id.settings_button_logout).performClick()

        assertEquals(LoginActivity::class.java.name, TestApp.nextStartedActivity().component!!.className)
        // Clearing the preference and emptying the employees data may finish after the login
        // screen starts, so both are polled.
        TestApp.waitFor { !prefs.contains("report_filter_active") && employees.value.isNullOrEmpty() }
        // Logout must remove the device token from the server's registrations for employee id 1,
        // yet keep it on the device, as the getDeviceToken check below shows.
        assertFalse("settings-logout-fcm" in TestApp.server.fcmIds(1))
        assertEquals("", settings.getAccessToken())
        assertEquals("", settings.getRefreshToken())
        assertFalse(settings.isAuthenticated())
        assertFalse(settings.getFingerPrintUsage())
        assertEquals("settings-logout-fcm", settings.getDeviceToken())
        assertFalse(prefs.contains("rem_creds"))
        assertNull(keys.getKey("rem_bio_secret_key", null))
    }
}
