/*
 * Robolectric tests of MainActivity with a signed-in session. They cover the bottom navigation
 * tabs and recreation, the one-time offer of biometric sign-in, the update and forced-update
 * dialogs, and the two-factor push dialog, whose buttons send answers to the stub server. Helpers
 * find the shown fragment, find the offer and push dialog fragments by tag, and find dialogs by
 * their message text. push() delivers a message through a newly created NotificationService. State
 * moves through the app's settings data source and shared preferences, and tests wait with
 * TestApp.waitFor because the app's work finishes off the main thread.
 */
package com.beldaren.remonlineowner.ui

import android.content.Context
import android.content.DialogInterface
import androidx.lifecycle.ViewModelProvider
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource
import com.google.gson.JsonObject
import java.security.Security
import org.junit.After
import org.junit.Assert.assertNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import stubs.api.ApiServer
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.TestApp
import com.beldaren.remonlineowner.services.NotificationService
import com.beldaren.remonlineowner.ui.cashboxes.CashBoxesFragment
import com.beldaren.remonlineowner.ui.employees.EmployeesFragment
import com.beldaren.remonlineowner.ui.rates.RatesFragment
import com.beldaren.remonlineowner.ui.report.ReportFragment
import com.beldaren.remonlineowner.ui.settings.SettingsFragment
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        // Points the app at the stub server and installs the keystore for this test.
        TestApp.server
    }

    @After
    fun tearDown() {
        // Security providers are global to the JVM, so the keystore provider registered during
        // this test is removed before the next one.
        Security.removeProvider("AndroidKeyStore")
    }

    /**
     * The fragment currently in the nav host container, or null if none is attached.
     */
    private fun shown(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)

    private val settings get() = TestApp.app.settingsDataSource

    private fun prefs() = TestApp.app.getSharedPreferences(TestApp.app.getString(R.string.prefs_name), Context.MODE_PRIVATE)

    /**
     * With the activity as owner, this returns the MainViewModel instance already stored for that
     * activity if one exists.
     */
    private fun mainViewModel(a: MainActivity) = ViewModelProvider(a, TestApp.app.viewModelFactory)[MainViewModel::class.java]

    /**
     * Every dialog shown so far in the test whose message view text equals the given string
     * resource. This lets a test count dialogs across several activities.
     */
    private fun shownWith(message: Int) = ShadowDialog.getShownDialogs()
        .filter { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == TestApp.app.getString(message) }

    /**
     * Null when the fragment with that tag isn't added or its dialog hasn't been created yet.
     */
    private fun offerDialog(a: MainActivity) =
        (a.supportFragmentManager.findFragmentByTag("Offer fingerprint") as DialogFragment?)?.dialog as AlertDialog?

    private fun pushDialog(a: MainActivity) =
        (a.supportFragmentManager.findFragmentByTag("push_dialog") as DialogFragment?)?.dialog as AlertDialog?

    /** The FCM host's delivery: a message with a notification and data.otp (+ is_enabled) to the app's service. */
    private fun push(otp: String, isEnabled: String?) {
        // is_enabled is put only when given. With null the dialog asks to confirm a sign-in; with
        // "true" or "false" it asks to enable or disable two-factor.
        val data = Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.body", "Confirm"); putString("otp", otp)
            isEnabled?.let { putString("is_enabled", it) }
        }
        // Each push goes through a newly created service, as a separate delivery would.
        Robolectric.buildService(NotificationService::class.java).create().get().onMessageReceived(RemoteMessage(data))
    }

    @Test
    fun reportTabFirstEachItemShowsItsFragmentAndTheTabSurvivesRecreation() {
        TestApp.signIn("owner@demo.test")
        // setup drives the activity to resumed, and the Report tab is shown first.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestApp.waitFor { shown(controller.get()) is ReportFragment }
        for ((item, fragment) in listOf(R.id.cashbox_fragment_nav to CashBoxesFragment::class.java,
            R.id.employees_fragment_nav to EmployeesFragment::class.java, R.id.settings_fragment_nav to SettingsFragment::class.java,
            R.id.rates_fragment_nav to RatesFragment::class.java)) {
            // Clicks the navigation item's view as a user would, then waits for that item's
            // fragment.
            controller.get().findViewById<View>(item).performClick()
            TestApp.waitFor { fragment.isInstance(shown(controller.get())) }
        }
        // After recreation the Rates tab is still selected and the biometric offer dialog is
        // showing again.
        controller.recreate()
        TestApp.waitFor { shown(controller.get()) is RatesFragment && offerDialog(controller.get())?.isShowing == true }
    }

    @Test
    fun afterLoginMainOffersBiometricsOnceAndOkWithAPromptStoresTheCredentials() {
        TestApp.signIn("owner@demo.test")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestApp.waitFor { offerDialog(controller.get())?.isShowing == true }
        // The positive button starts a biometric prompt, which the shadow then completes
        // successfully. The credentials are then encrypted and stored as JSON containing a
        // ciphertext field.
        offerDialog(controller.get())!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        TestApp.waitFor { settings.getFingerPrintUsage() }
        assertTrue(prefs().getString(TestApp.app.getString(R.string.prefs_creds), "")!!.contains("ciphertext"))
        assertEquals(ISettingsDataSource.FINGERPRINT_NOT_OFFER, settings.doOfferFingerprint())
        // Pausing and resuming doesn't bring the offer back, since the offer flag was cleared.
        controller.pause().resume()
        assertNull(offerDialog(controller.get()))
    }

    @Test
    fun theOfferStandsOnlyUntilShownAndLaterStopsIt() {
        TestApp.signIn("owner@demo.test")
        // Sets the offer explicitly. The assertion below shows that showing the dialog clears it
        // at once, before any button is pressed.
        settings.offerFingerprint(true)
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestApp.waitFor { offerDialog(first)?.isShowing == true }
        assertEquals(ISettingsDataSource.FINGERPRINT_NOT_OFFER, settings.doOfferFingerprint())
        // Negative turns biometric use off and leaves the offer off.
        offerDialog(first)!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestApp.waitFor { offerDialog(first) == null }
        assertEquals(ISettingsDataSource.FINGERPRINT_NOT_OFFER, settings.doOfferFingerprint())
        assertFalse(settings.getFingerPrintUsage())
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the second activity's version check has a result before asserting that no
        // offer dialog is attached.
        TestApp.waitFor { mainViewModel(second).getCheckVersionResult().value != null }
        assertNull(offerDialog(second))
    }

    @Test
    fun anAvailableUpdateIsOfferedOnce() {
        TestApp.signIn("owner@demo.test")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The stub server reports a newer version, so the first activity shows the update message
        // once. The second activity's completed check adds no second dialog.
        TestApp.waitFor { shownWith(R.string.label_new_version_message).size == 1 }
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestApp.waitFor { mainViewModel(second).getCheckVersionResult().value != null }
        assertEquals(1, shownWith(R.string.label_new_version_message).size)
    }

    @Test
    fun aNoLongerSupportedVersionGetsTheBlockingDialog() {
        // Reaches into the stub server's private data field by reflection to change
        // versions.minimum. The finally block puts the old value back, because the server is
        // shared by the tests that run in the same sandbox.
        val versions = ApiServer::class.java.getDeclaredField("data").apply { isAccessible = true }
            .let { (it.get(TestApp.server) as JsonObject).getAsJsonObject("versions") }
        val minimum = versions.get("minimum")
        try {
            versions.addProperty("minimum", "1.9.0")
            TestApp.signIn("owner@demo.test")
            Robolectric.buildActivity(MainActivity::class.java).setup()
            TestApp.waitFor { shownWith(R.string.label_update_force_message).isNotEmpty() }
        } finally {
            versions.add("minimum", minimum)
        }
        // The forced dialog can't be cancelled, hides its neutral button and takes the place of
        // the ordinary update message.
        val dialog = shownWith(R.string.label_update_force_message).single() as AlertDialog
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        assertTrue(shownWith(R.string.label_new_version_message).isEmpty())
    }

    @Test
    fun pushInFrontOpensTheDialogAndOkConfirmsTheSignIn() {
        TestApp.signIn("owner@demo.test")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No is_enabled, so the dialog is the plain sign-in confirmation.
        push("482913", null)
        TestApp.waitFor { pushDialog(activity)?.isShowing == true }
        val dialog = pushDialog(activity)!!
        assertEquals(activity.getString(R.string.label_two_factor_auth_sign_in),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The stub server records each answer as the otp joined with its outcome. The positive
        // button accepts.
        TestApp.waitFor { "482913:accepted" in TestApp.server.answeredOtps() }
    }

    @Test
    fun isEnabledPicksTwoFactorUpdateAndNoDeclines() {
        TestApp.signIn("owner@demo.test")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // "true" turns the question into enabling two-factor. Negative declines, and the answer is
        // recorded with the enabled marker.
        push("771045", "true")
        TestApp.waitFor { pushDialog(activity)?.isShowing == true }
        assertEquals(activity.getString(R.string.label_two_factor_auth_enable),
            pushDialog(activity)!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        pushDialog(activity)!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestApp.waitFor { "771045:declined:enabled" in TestApp.server.answeredOtps() }
    }

    @Test
    fun isEnabledFalseAsksToTurnTwoFactorOff() {
        TestApp.signIn("manager@demo.test")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With "false" the dialog asks to disable two-factor, and the positive button accepts
        // that.
        push("640192", "false")
        TestApp.waitFor { pushDialog(activity)?.isShowing == true }
        assertEquals(activity.getString(R.string.label_two_factor_auth_disable),
            pushDialog(activity)!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        pushDialog(activity)!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.waitFor { "640192:accepted:disabled" in TestApp.server.answeredOtps() }
    }

    @Test
    fun backOnThePushDialogClearsThePendingPush() {
        TestApp.signIn("owner@demo.test")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        push("999001", null)
        TestApp.waitFor { pushDialog(activity)?.isShowing == true }
        assertTrue(TestApp.app.settingsDataSource.getPushNeeded())
        // Back on the dialog, rather than a button, dismisses it and clears the pending-push flag
        // that the push had set.
        pushDialog(activity)!!.onBackPressed()
        TestApp.waitFor { pushDialog(activity) == null }
        assertFalse(TestApp.app.settingsDataSource.getPushNeeded())
    }
}
