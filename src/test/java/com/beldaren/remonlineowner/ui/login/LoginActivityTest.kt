/*
 * Exercises LoginActivity and LoginViewModel against the stub server. It covers password sign-in
 * with the update offer, button enabling, the wrong-password error, QR sign-in through
 * CaptureActivity, biometric sign-in from encrypted stored credentials, the forced-update dialog
 * and the licence check. Each flow ends either at NoAccessActivity, taken from TestApp's next
 * started activity, or at an AlertDialog found through ShadowDialog. The helpers drive real views
 * and use Robolectric shadows for permissions, activity results and the biometric prompt.
 * Reflection reaches a private CaptureActivity field and the server's data object.
 */
package com.beldaren.remonlineowner.ui.login

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.util.SparseArray
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.TestApp
import com.beldaren.remonlineowner.enums.AccessType
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.services.NotificationService
import com.beldaren.remonlineowner.ui.no_access.NoAccessActivity
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.lang.reflect.Proxy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun setUp() {
        // The value is discarded; the read is made for TestApp's first-access work on the server
        // before any activity is built.
        TestApp.server
    }

    private fun start() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** A shown alert dialog other than [after]. */
    private fun dialog(after: Dialog? = null): AlertDialog {
        // Polls until the latest dialog is a showing AlertDialog that differs from after, so a
        // second dialog can be awaited without matching the first one again.
        TestApp.waitFor { ShadowDialog.getLatestDialog().let { it !== after && it is AlertDialog && it.isShowing } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * The !! fails the test if the dialog has no standard message view.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun LoginActivity.type(user: String, pass: String) {
        findViewById<EditText>(R.id.login_input_user).setText(user)
        findViewById<EditText>(R.id.login_input_password).setText(pass)
    }

    private fun assertOpensNoLicense() {
        val intent = TestApp.nextStartedActivity()
        // Checks both the target class and the ACCESS_TYPE extra; every sign-in flow in these
        // tests ends with NO_LICENSE.
        assertEquals(NoAccessActivity::class.java.name, intent.component!!.className)
        assertEquals(AccessType.NO_LICENSE, intent.getSerializableExtra("ACCESS_TYPE"))
    }

    @Test
    fun credentialsLoginOffersUpdateThenRegistersFcmAndOpensNoAccess() {
        // A token delivered through the service before login must reach the server during sign-in;
        // it is looked for below among the ids the server keeps under 1.
        Robolectric.buildService(NotificationService::class.java).create().get().onNewToken("fcm-login-s2")
        val login = start()
        login.type("owner@demo.test", "owner-pass")
        login.findViewById<View>(R.id.login_button_login).performClick()

        // The first dialog is the optional update offer; its neutral button declines it and lets
        // sign-in go on to the access check.
        val update = dialog()
        assertEquals(login.getString(R.string.label_new_version_message), update.message())
        update.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()

        assertOpensNoLicense()
        assertTrue("fcm-login-s2" in TestApp.server.fcmIds(1))
        assertTrue(TestApp.app.settingsDataSource.isAuthenticated())
    }

    @Test
    fun buttonIsActiveOnlyWithBothFieldsAndWrongPasswordShowsLoginError() {
        // Marks the update offer as already given, so the login error dialog is the first one to
        // appear.
        TestApp.app.repository.setUpdateOffered()
        val login = start()
        val button = login.findViewById<View>(R.id.login_button_login)
        login.type("owner@demo.test", "")
        // The button's enabled state is observed through whether it has a click listener; it has
        // none while either field is empty.
        assertFalse(button.hasOnClickListeners())
        login.type("", "wrong-pass")
        assertFalse(button.hasOnClickListeners())
        login.type("owner@demo.test", "wrong-pass")
        assertTrue(button.hasOnClickListeners())

        // The Done action on the password field submits, like the button does.
        login.findViewById<EditText>(R.id.login_input_password).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(login.getString(R.string.label_login_error_title), dialog().message())
        assertFalse(TestApp.app.settingsDataSource.isAuthenticated())
        // Confirms that the loading flag falls back to false after the error, not just that the
        // dialog appeared.
        TestApp.waitFor { TestApp.app.repository.getLoadingLoginStatus().value == false }
    }

    private fun scan(login: LoginActivity, code: String) {
        login.findViewById<View>(R.id.login_qr_code_logo).performClick()
        // Tapping the QR logo asks for CAMERA before anything opens; the result below is delivered
        // with request code 1001, which the activity must accept for the capture screen to start.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(login).lastRequestedPermission.requestedPermissions)
        shadowOf(login).clearNextStartedActivities() // the system's permission screen
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.CAMERA)
        login.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val started = TestApp.nextStartedActivity()
        assertEquals(CaptureActivity::class.java.name, started.component!!.className)
        // A first capture screen is opened only to check that its close button finishes it; a
        // second one, built from the same intent, does the scan.
        val closed = Robolectric.buildActivity(CaptureActivity::class.java, started).setup().get()
        closed.findViewById<View>(R.id.capture_close).performClick()
        assertTrue(closed.isFinishing)

        // The camera's frames are the device's part: the detector hands the processor a code as it would on a scan.
        val capture = Robolectric.buildActivity(CaptureActivity::class.java, started).setup().get()
        // processor is private; reading it by reflection lets the test feed a detection without a
        // camera.
        @Suppress("UNCHECKED_CAST")
        val processor = CaptureActivity::class.java.getDeclaredField("processor").apply { isAccessible = true }
            .get(capture) as Detector.Processor<Barcode>
        // One barcode at key 0 with displayValue set; the final true marks the detector as
        // operational.
        processor.receiveDetections(Detector.Detections(SparseArray<Barcode>().apply { put(0, Barcode().apply { displayValue = code }) },
            Frame.Metadata(), true))
        assertTrue(capture.isFinishing)
        // Hands the login activity the capture screen's result code and intent, as if its
        // startActivityForResult had returned.
        shadowOf(login).receiveResult(started, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
    }

    @Test
    fun qrCodeFromCaptureSignsInAndOpensNoAccess() {
        TestApp.app.repository.setUpdateOffered()
        // A code the stub server accepts, which gives a full sign-in.
        scan(start(), "9c1e7a52-6b3d-4f80-a2e4-7d5c3b1f9e06")

        assertOpensNoLicense()
        assertTrue(TestApp.app.settingsDataSource.isAuthenticated())
    }

    @Test
    fun unknownQrCodeShowsServersMessage() {
        TestApp.app.repository.setUpdateOffered()
        // A code the server rejects, which leads to the error dialog.
        scan(start(), "00000000-0000-0000-0000-000000000000")

        // The stubs server answers over HTTP/1.1: handleApi shows its reason phrase before the body's "message".
        assertEquals("Bad Request", dialog().message())
        assertFalse(TestApp.app.settingsDataSource.isAuthenticated())
    }

    /** Encrypted credentials as the biometric enrolment stores them, the prompt's success given by the test. */
    private fun biometricLogin(access: String, refresh: String, user: String, pass: String) {
        TestApp.app.repository.setUpdateOffered()
        val settings = TestApp.app.settingsDataSource
        // Sets the token pair and the plain login and password, encrypts them, then blanks the
        // plain pair, so any fallback sign-in has to rely on what was encrypted.
        settings.setTokensPair(access, refresh)
        settings.setTempLoginPass(user, pass)
        settings.encryptTokensPair()
        settings.setTempLoginPass("", "")
        settings.setFingerprintAuth(true)

        start()
        // With fingerprint sign-in enabled, the activity opens the prompt itself; the test waits
        // for it and then reports success through the shadow.
        TestApp.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    @Test
    fun biometricPromptRefreshesStoredTokensAndOpensNoAccess() {
        // Freshly issued tokens let the refresh call succeed, so the stored refresh token must
        // change afterwards.
        val tokens = TestApp.server.issueTokens("owner@demo.test")
        biometricLogin(tokens[0], tokens[1], "", "")
        assertOpensNoLicense()
        assertTrue(TestApp.app.settingsDataSource.getRefreshToken() != tokens[1])
    }

    @Test
    fun biometricPromptWithRefusedRefreshFallsBackToStoredCredentials() {
        // Tokens the server refuses force the fallback to the stored login and password, which are
        // valid here.
        biometricLogin("stale", "stale", "manager@demo.test", "manager-pass")
        assertOpensNoLicense()
        assertTrue(TestApp.app.settingsDataSource.isAuthenticated())
    }

    @Test
    fun refusedStoredCredentialsAfterBiometricsShowLoginErrorAndEndLoading() {
        // Both the tokens and the fallback password are refused, so the login error shows.
        biometricLogin("stale", "stale", "manager@demo.test", "wrong-pass")
        assertEquals(TestApp.app.getString(R.string.label_login_error_title), dialog().message())
        TestApp.waitFor { TestApp.app.repository.getLoadingLoginStatus().value == false }
    }

    @Test
    fun versionBelowServersMinimumShowsBlockingUpdateDialog() {
        val versions = serverVersions()
        val minimum = versions.get("minimum").asString
        // Raises the server's minimum version in place; the finally block puts the old value back,
        // because the server object outlives this test.
        versions.addProperty("minimum", "9.0.0")
        try {
            val login = start()
            login.type("owner@demo.test", "owner-pass")
            login.findViewById<View>(R.id.login_button_login).performClick()

            val force = dialog()
            assertEquals(login.getString(R.string.label_update_force_message), force.message())
            // A forced update cannot be cancelled and hides its neutral button, which leaves no
            // way past it.
            assertFalse(shadowOf(force as Dialog).isCancelable)
            assertEquals(View.GONE, force.getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
            assertFalse(TestApp.app.settingsDataSource.isAuthenticated())
        } finally {
            versions.addProperty("minimum", minimum)
        }
    }

    @Test
    fun licenceCountsOnlyWhileActiveTillIsAhead() {
        TestApp.signIn("owner@demo.test")
        val real = TestApp.app.repository
        fun access(activeTill: Long?): AccessType? {
            // A dynamic proxy over IRepository passes every call to the real repository except
            // getConfig. getConfig's result is round-tripped through Gson with LICENSE.ACTIVE_TILL
            // replaced.
            val repo = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IRepository::class.java)) { _, m, args ->
                if (m.name == "getConfig") Gson().toJsonTree(real.getConfig()).asJsonObject.also {
                    // addProperty with a null Number stores JSON null, which gives the case with
                    // no end date.
                    it.getAsJsonObject("company").getAsJsonObject("LICENSE").addProperty("ACTIVE_TILL", activeTill)
                }.let { Gson().fromJson(it, Config::class.java) } else m.invoke(real, *(args ?: emptyArray()))
            } as IRepository
            // A fresh LoginViewModel around the proxy, so only the config differs between the
            // three checks.
            val vm = LoginViewModel(repo, TestApp.app.settingsDataSource)
            vm.checkAccess()
            TestApp.waitFor { vm.getAccessResult().value != null }
            return vm.getAccessResult().value
        }
        val now = System.currentTimeMillis()
        // One minute ahead counts as access, one second behind does not, and a missing date also
        // counts as access.
        assertEquals(AccessType.ACCESS, access(now + 60_000))
        assertEquals(AccessType.NO_LICENSE, access(now - 1_000))
        assertEquals(AccessType.ACCESS, access(null))
    }

    /** The stubs server's "versions" data, changed in place for one test: the app's own version check answers from it. */
    private fun serverVersions(): JsonObject {
        // Reads the server's private data field; the returned object is live, so edits change what
        // the server answers.
        val f = TestApp.server.javaClass.getDeclaredField("data").apply { isAccessible = true }
        return (f.get(TestApp.server) as JsonObject).getAsJsonObject("versions")
    }
}
