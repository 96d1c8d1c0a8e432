/*
 * Runs the login screen, which has three ways in: typed user name and password, a QR code returned
 * by CaptureActivity, or biometric credentials unlocked through a cipher from the view model. Each
 * way records its choice in loginVariant (plus latestQR for QR) and then asks the view model for a
 * version check. UpdateListener reacts to that check by showing an update dialog or calling
 * continueLogin, which sends the request matching loginVariant. LoginObserver handles the login
 * result and, on success, asks for an access check. The access observer then opens
 * NoAccessActivity or MainActivity and finishes this screen.
 */
package com.beldaren.remonlineowner.ui.login

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.security.keystore.UserNotAuthenticatedException
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.PermissionChecker
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.example.biometricloginsample.BiometricPromptUtils
import com.google.android.material.snackbar.Snackbar
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.RemOnlineDirectorApplication
import com.beldaren.remonlineowner.enums.AccessType
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.model.sources.remote.entities.response.AuthResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CheckVersionResponse
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.MainActivity
import com.beldaren.remonlineowner.ui.no_access.NoAccessActivity
import timber.log.Timber

/**
 * One onClick serves the fingerprint frame, the QR logo and the login button. The text watchers
 * attach or detach this activity as the login button's listener.
 */
class LoginActivity : BaseActivity(), View.OnClickListener {

    private lateinit var loginViewModel: LoginViewModel
    private lateinit var userField: EditText
    private lateinit var passwordField: EditText
    /**
     * Both flags start true, so the login button has no click listener until both text watchers
     * have seen non-empty text.
     */
    private var emptyLogin = true
    private var emptyPass = true
    private lateinit var loginButton: ImageView
    private lateinit var qrButton: ImageView
    private lateinit var fingerprintButtonFrame: FrameLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var loginText: TextView
    private lateinit var mainLayout: LinearLayout
    private lateinit var logoToHide: ImageView
    private lateinit var logoTop: ImageView
    private lateinit var createAccount: TextView

    /**
     * Stays null when biometrics are not used. processBiometricResult sets it back to null, so
     * onStop then has no prompt to cancel.
     */
    private var biometricPrompt: BiometricPrompt? = null
    private var promptInfo: BiometricPrompt.PromptInfo? = null
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private val requestCodeCameraPermission = 1001
    /**
     * -1 means no login way has been chosen yet. continueLogin has no branch for it, so a version
     * check that completes in this state sends nothing.
     */
    private var loginVariant: Int = -1

    companion object {
        /**
         * These are the values loginVariant takes. continueLogin dispatches on them after the
         * version check succeeds.
         */
        const val LOGIN_DEFAULT = 0
        const val LOGIN_BIO = 1
        const val LOGIN_QR = 2
        const val SHOW_ALERT = "show_alert"
    }

    /**
     * Holds the scanned text between the scanner's result and continueLogin, because the version
     * check runs in between.
     */
    private var latestQR: String = ""

    /**
     * Registered as a property initializer so the launcher exists before the activity is started.
     * Only CaptureActivity.resultCode starts a QR login; any other result is ignored.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == CaptureActivity.resultCode) {
                // If the result carries no extras or no string, an empty string is stored and
                // later passed to doQRLogin.
                val qrResult = result.data?.extras?.getString(CaptureActivity.resultStringKey) ?: ""
                latestQR = qrResult
                loginVariant = LOGIN_QR
                // The QR login itself is sent only when UpdateListener receives a successful
                // version check.
                loginViewModel.checkVersion()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)


        setStatusBar()


        Timber.d("Create login ...")
        val biometricManager = BiometricManager.from(this)


        // The factory comes from the application object and must be assigned before
        // ViewModelProvider builds LoginViewModel.
        viewModelFactory =
            (application as RemOnlineDirectorApplication).viewModelFactory
        loginViewModel =
            ViewModelProvider(this, viewModelFactory)[LoginViewModel::class.java]
        Timber.e("isAuthorized: ${loginViewModel.isAuthorized()}")

        // These observers are bound to this activity's lifecycle, so they stop receiving updates
        // once it is destroyed.
        loginViewModel.getLoadingStatus().observe(this, LoadingObserver())
        loginViewModel.getLoginResult().observe(this, LoginObserver())
        // NO_LICENSE and NO_ACCESS_APP both open NoAccessActivity with the type under
        // "ACCESS_TYPE". ACCESS opens MainActivity. Each of these calls finish(), so Back does not
        // return to login. Any other value is ignored.
        loginViewModel.getAccessResult().observe(this) { type ->
            when (type) {
                AccessType.NO_LICENSE -> {
                    val intent =
                        Intent(
                            this,
                            NoAccessActivity::class.java
                        )
                            .addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                    intent.putExtra("ACCESS_TYPE", type)
                    startActivity(intent)
                    finish()
                }

                AccessType.NO_ACCESS_APP -> {
                    val intent =
                        Intent(
                            this,
                            NoAccessActivity::class.java
                        )
                            .addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                    intent.putExtra("ACCESS_TYPE", type)
                    startActivity(intent)
                    finish()
                }

                AccessType.ACCESS -> {
                    startActivity(
                        Intent(this, MainActivity::class.java)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                    )
                    finish()
                }

                else -> {}
            }
        }
        // All three login ways wait on this result before any credentials are sent.
        loginViewModel.getCheckVersionResult().observe(this, UpdateListener())

        logoToHide = findViewById(R.id.login_logo_to_hide)
        logoTop = findViewById(R.id.login_logo_top)
        mainLayout = findViewById(R.id.login_main_layout)

        // The listener fires on every layout pass. Setting layoutParams requests another pass, so
        // the weight is set only when it changes.
        mainLayout.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            mainLayout.getWindowVisibleDisplayFrame(r)
            val screenHeight = mainLayout.rootView.height
            // Example: with a root height of 2000 and a visible bottom of 1400, keypadHeight is
            // 600, which is above the 300 threshold. The large logo is then hidden and the top
            // logo's weight drops to 2.
            val keypadHeight = screenHeight - r.bottom

            // The keyboard counts as shown when it covers more than 15% of the screen
            if (keypadHeight > screenHeight * 0.15) {
                logoToHide.visibility = View.GONE
                // The cast requires logoTop's parent to be a LinearLayout; any other parent throws
                // ClassCastException here.
                var params: LinearLayout.LayoutParams = logoTop.layoutParams as LinearLayout.LayoutParams
                if (params.weight != 2f) {
                    params.weight = 2f
                    logoTop.layoutParams = params
                }
            } else {
                var params: LinearLayout.LayoutParams = logoTop.layoutParams as LinearLayout.LayoutParams
                if (params.weight != 4f) {
                    params.weight = 4f
                    logoTop.layoutParams = params
                }
                logoToHide.visibility = View.VISIBLE
            }
        }

        userField = findViewById(R.id.login_input_user)

        userField.addTextChangedListener(UserListener())
        passwordField = findViewById(R.id.login_input_password)
        passwordField.addTextChangedListener(PassListener())
        passwordField.setOnEditorActionListener(EditorListener())
        loginButton = findViewById(R.id.login_button_login)
        qrButton = findViewById(R.id.login_qr_code_logo)
        qrButton.setOnClickListener(this)
        progressBar = findViewById(R.id.login_progressBar)
        loginText = findViewById(R.id.login_button_login_text)
        fingerprintButtonFrame = findViewById(R.id.login_button_fingerprint_frame)
        fingerprintButtonFrame.setOnClickListener(this)


        createAccount = findViewById(R.id.login_create_account)
        createAccount.setOnClickListener {
            // If no app can open the registration URL, startActivity throws and a snackbar is
            // shown instead of the app crashing.
            try {

                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(resources.getString(R.string.login_registration_url))
                    )
                )

            } catch (e: Exception) {
                val text = getString(R.string.notify_error_common)
                showSnackError(text)
            }
        }

        val canAuthenticate =
            biometricManager.canAuthenticate(BIOMETRIC_STRONG)

        // With fingerprint use on and strong biometrics available, the prompt opens as soon as the
        // screen is created. A successful result reaches processBiometricResult.
        if (loginViewModel.fingerPrintUsage) {
            when (canAuthenticate) {
                BiometricManager.BIOMETRIC_SUCCESS -> {

                    try {
                        biometricPrompt =
                            BiometricPromptUtils.createBiometricPrompt(this, this::processBiometricResult)
                        promptInfo = BiometricPromptUtils.createPromptInfo(this)
                        Timber.d("Auth Bio Login by start")
                        biometricPrompt?.authenticate(
                            promptInfo!!,
                            BiometricPrompt.CryptoObject(loginViewModel.cipher)
                        )
                    } catch(e: UserNotAuthenticatedException) {
                        biometricPrompt?.authenticate(promptInfo!!)
                    } catch(e: Exception) {
                        e.printStackTrace()
                        fingerprintButtonFrame.visibility = View.GONE
                        loginViewModel.logout()
                    }
                }

                else -> {
                    // When strong biometrics are unavailable, the fingerprint button is hidden and
                    // the view model logs out, the same as a failed prompt setup.
                    Timber.e("NOT Strong")
                    fingerprintButtonFrame.visibility = View.GONE
                    loginViewModel.logout()
                }
            }
        } else {
            // Fingerprint use is off, so only the button is hidden and the view model is not
            // logged out.
            fingerprintButtonFrame.visibility = View.GONE
        }


    }

    override fun onStart() {
        super.onStart()

        Timber.d("Start login ...")
    }

    override fun onStop() {
        super.onStop()

        // Cancels a pending prompt when the screen is no longer visible. After a successful
        // result, biometricPrompt is null and nothing is cancelled.
        biometricPrompt?.cancelAuthentication()
    }

    /**
     * Opens the scanner if the camera is already allowed; otherwise it asks for permission and
     * onRequestPermissionsResult opens the scanner. Below API 23 nothing is requested and no
     * scanner opens.
     */
    private fun checkForPermission() {
        if (PermissionChecker.checkSelfPermission(
                this@LoginActivity, Manifest.permission.CAMERA
            )
            == PermissionChecker.PERMISSION_GRANTED
        ) {
            activityResultLauncher.launch(Intent(this, CaptureActivity::class.java))

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), requestCodeCameraPermission)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            requestCodeCameraPermission -> {
                // firstOrNull treats an empty result array, such as from an interrupted request,
                // the same as a denial. A denial does nothing.
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    Timber.d("Granted!!!")
                    activityResultLauncher.launch(Intent(this, CaptureActivity::class.java))

                }


            }

        }
    }

    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                // Rebuilds the prompt on each tap. Here only UserNotAuthenticatedException is
                // caught, and a device without strong biometrics does nothing.
                R.id.login_button_fingerprint_frame -> {
                    val biometricManager = BiometricManager.from(this)

                    val canAuthenticate =
                        biometricManager.canAuthenticate(BIOMETRIC_STRONG)

                    if (loginViewModel.fingerPrintUsage) {
                        when (canAuthenticate) {
                            BiometricManager.BIOMETRIC_SUCCESS -> {
                                biometricPrompt =
                                    BiometricPromptUtils.createBiometricPrompt(this, this::processBiometricResult)
                                promptInfo = BiometricPromptUtils.createPromptInfo(this)

                                Timber.d("Auth Bio Login by click")

                                try {
                                    biometricPrompt?.authenticate(
                                        promptInfo!!,
                                        BiometricPrompt.CryptoObject(loginViewModel.cipher)
                                    )
                                } catch (e: UserNotAuthenticatedException) {
                                    biometricPrompt?.authenticate(promptInfo!!)
                                }
                            }
                            else -> {
                            }
                        }
                    } else {
                        // Fingerprint use is off, so the tap only hides the button.
                        fingerprintButtonFrame.visibility = View.GONE

                    }

                }
                R.id.login_qr_code_logo -> {
                    checkForPermission()
                }
                // The button drops its own listener so repeated taps cannot start a second login
                // while one is running. LoadingObserver attaches it again once loading reports
                // false, if both fields are filled.
                R.id.login_button_login -> {
                    // The login way is recorded before checkVersion, because UpdateListener reads
                    // loginVariant when the result arrives.
                    loginVariant = LOGIN_DEFAULT
                    loginViewModel.checkVersion()

                    val imm =
                        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    // Closes the keyboard using the tapped view's window token.
                    imm.hideSoftInputFromWindow(v.windowToken, 0)

                    progressBar.visibility = View.VISIBLE
                    loginText.visibility = View.GONE
                    v.setOnClickListener(null)
                }
            }
        }
    }


    /**
     * UserListener and PassListener each update their own flag and then check both. The button
     * turns blue with this activity as its listener only when both fields are non-empty; otherwise
     * it turns gray with no listener.
     */
    private inner class UserListener : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            Timber.d("Text change: " + s + " ")
            // Any character, including whitespace, counts as non-empty here, even though
            // continueLogin later removes whitespace.
            emptyLogin = s == null || s.isEmpty()

            if (!emptyLogin && !emptyPass) {
                Timber.d("Button change blue")
                loginButton.setImageResource(R.drawable.rounded8_rectangle_filled_blue)
                loginButton.setOnClickListener(this@LoginActivity)
            } else if (emptyLogin || emptyPass) {
                Timber.d("Button change gray")
                loginButton.setImageResource(R.drawable.rounded8_rectangle_filled_gray50)
                loginButton.setOnClickListener(null)
            }
        }
    }

    private inner class PassListener : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            Timber.d("Text change")

            emptyPass = s == null || s.isEmpty()

            if (!emptyLogin && !emptyPass) {
                Timber.d("Button change blue")
                loginButton.setImageResource(R.drawable.rounded8_rectangle_filled_blue)
                loginButton.setOnClickListener(this@LoginActivity)
            } else if (emptyLogin || emptyPass) {
                Timber.d("Button change gray")
                loginButton.setImageResource(R.drawable.rounded8_rectangle_filled_gray50)
                loginButton.setOnClickListener(null)
            }
        }
    }

    private inner class EditorListener : TextView.OnEditorActionListener {
        /**
         * The keyboard's Done action on the password field acts like a tap on the login button. If
         * the button has no listener at that moment, performClick does nothing. Returning false
         * leaves the default editor handling in place.
         */
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                loginButton.performClick()
            }
            return false
        }
    }

    /**
     * Passed as the success callback to BiometricPromptUtils.createBiometricPrompt from both
     * onCreate and onClick. It hands the authentication result to getCreds before starting the
     * version check for the biometric way.
     */
    fun processBiometricResult(authResult: BiometricPrompt.AuthenticationResult) {

        loginViewModel.getCreds( authResult);

        Timber.e("Creds: $Unit")

        loginVariant = LOGIN_BIO
        loginViewModel.checkVersion()
        progressBar.visibility = View.VISIBLE
        loginText.visibility = View.GONE

        // Dropping the reference means onStop has no finished prompt to cancel.
        biometricPrompt = null

    }

    /**
     * Sends the login request for the recorded way. It is called from a successful version check
     * and from the "not now" button of the optional update dialog.
     */
    private fun continueLogin() {
        when (loginVariant) {
            LOGIN_DEFAULT -> {
                loginViewModel.doLogin(
                    userField.text.toString().replace("\\s".toRegex(),""),
                    passwordField.text.toString().replace("\\s".toRegex(),"")
                )
            }
            LOGIN_BIO -> {
                loginViewModel.doBioLogin()
            }
            LOGIN_QR -> {
                loginViewModel.doQRLogin(latestQR)
            }
        }
    }

    /**
     * Decides whether login may go on after the version check. A failure hides the progress bar
     * and shows the button text again.
     */
    inner class UpdateListener : Observer<ApiResponse<CheckVersionResponse>> {

        override fun onChanged(response: ApiResponse<CheckVersionResponse>) {
            Timber.d("Update arrived!!!")

            when (response) {
                is Failure -> {
                    progressBar.visibility = View.GONE
                    loginText.visibility = View.VISIBLE
                    when (response.code) {
                        // Code 409 marks the update as forced in the view model before
                        // offerUpdate, so offerUpdate shows the dialog that cannot be dismissed.
                        409 -> {
                            loginViewModel.setForceUpdate()
                            offerUpdate()
                        }
                        else -> {
                            // Every other failure goes to processRequestError, anchored on the
                            // main layout.
                            processRequestError(response, mainLayout)
                        }
                    }

                }
                is Success -> {

                    // An available update is offered once, as tracked by the view model's flag.
                    // After that, a successful check goes straight to continueLogin.
                    if (response.data.isUpdateAvailable && !loginViewModel.checkUpdateOffered()) {
                        Timber.d("offering update!!!")
                        offerUpdate()
                    } else {
                        Timber.d("proceed login!!!")
                        continueLogin()
                    }

                }
            }
        }

    }


    /**
     * A forced update shows a dialog that cannot be cancelled and has only the update button, so
     * login cannot continue from it. Otherwise the dialog adds "not now", which continues login,
     * and the offer is recorded. Both dialogs open the app's store page in the Play Store package
     * and show a snackbar if that cannot be started.
     */
    fun offerUpdate() {

        if (loginViewModel.checkForceUpdate()) {
            val alertBuilder = AlertDialog.Builder(this)
            alertBuilder.setTitle(R.string.label_update_force_title)
            alertBuilder.setMessage(R.string.label_update_force_message)
            alertBuilder.setCancelable(false)
            alertBuilder.setPositiveButton(R.string.button_update) { _, _ ->
                val url = "https://play.google.com/store/apps/details?id=$packageName"
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                i.setPackage("com.android.vending")
                try {
                    startActivity(i)
                } catch (e: Exception) {
                    val text = getString(R.string.notify_error_common)
                    showSnackError(text)
                }
            }
            val alert1 = alertBuilder.create()
            alert1.show()
            // The button is fetched after show(), because the dialog's buttons are created when it
            // is shown.
            alert1.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false

        } else {
            val alertBuilder = AlertDialog.Builder(this)
            alertBuilder.setTitle(R.string.label_new_version_title)
            alertBuilder.setMessage(R.string.label_new_version_message)
            alertBuilder.setPositiveButton(R.string.button_update) { _, _ ->
                val url = "https://play.google.com/store/apps/details?id=$packageName"
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                i.setPackage("com.android.vending")
                try {
                    startActivity(i)
                } catch (e: Exception) {
                    val text = getString(R.string.notify_error_common)
                    showSnackError(text)
                }
            }
            alertBuilder.setNeutralButton(R.string.button_update_not_now) { _, _ ->
                continueLogin()
            }
            val alert1 = alertBuilder.create()
            alert1.show()
            alert1.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
            alert1.getButton(AlertDialog.BUTTON_NEUTRAL).isAllCaps = false

            // This flag is recorded as soon as the dialog is shown, whichever button is chosen, so
            // the next successful check skips the offer.
            loginViewModel.setUpdateOffered()
        }
    }

    /**
     * Failures are split by code: null means the server could not be reached, 200 clears
     * fingerprint use and hides its button, -200 shows a login error dialog, and any other code
     * goes to processRequestError. A success hides the progress bar and asks the view model to
     * check access, and the access observer in onCreate acts on that answer.
     */
    inner class LoginObserver : Observer<ApiResponse<AuthResponse>> {

        override fun onChanged(logIn: ApiResponse<AuthResponse>?) {
            if (logIn != null) {
                when (logIn) {
                    is Failure -> {
                        when (logIn.code) {
                            null -> {

                                val snackError = Snackbar.make(
                                    mainLayout,
                                    resources.getString(R.string.label_no_conntection_server),
                                    Snackbar.LENGTH_LONG)
                                    .setBackgroundTint(resources.getColor(R.color.red100_mobile))

                                val snackErrorView = snackError.view

                                // The cast requires the snackbar's view to sit in a FrameLayout.
                                // Setting gravity TOP moves the red message to the top of the
                                // screen.
                                val snackLayoutParams = snackErrorView.layoutParams as FrameLayout.LayoutParams
                                snackLayoutParams.gravity = Gravity.TOP
                                snackErrorView.layoutParams = snackLayoutParams


                                snackError.show()

                                progressBar.visibility = View.GONE
                                loginText.visibility = View.VISIBLE
                            }
                            200 -> {
                                // After this reset, fingerPrintUsage no longer shows the biometric
                                // prompt on the next start or tap.
                                loginViewModel.resetFingerPrintUsage()
                                fingerprintButtonFrame.visibility = View.GONE

                                progressBar.visibility = View.GONE
                                loginText.visibility = View.VISIBLE
                            }
                            -200 -> {
                                progressBar.visibility = View.GONE
                                loginText.visibility = View.VISIBLE

                                val alertBuilder = AlertDialog.Builder(this@LoginActivity)
                                alertBuilder.setMessage(resources.getString(R.string.label_login_error_title))
                                    .setPositiveButton("OK", null)

                                alertBuilder.create().show()
                            }
                            else -> {

                                progressBar.visibility = View.GONE
                                loginText.visibility = View.VISIBLE

                                processRequestError(logIn, mainLayout)
                            }
                        }

                    }
                    is Success -> {

                        progressBar.visibility = View.GONE
                        loginText.visibility = View.VISIBLE

                        // The access check's answer arrives at the access observer registered in
                        // onCreate.
                        loginViewModel.checkAccess()

                    }
                }
            }
        }
    }

    inner class LoadingObserver : Observer<Boolean> {

        override fun onChanged(loading: Boolean?) {
            // A null value is ignored. Only the end of loading re-enables the login button, and only
            // while both fields are filled.
            loading ?: return
            if (loading) {
                Timber.d("Loading ...")
            } else if (!emptyLogin && !emptyPass) {
                loginButton.setOnClickListener(this@LoginActivity)
            }
        }
    }
}
