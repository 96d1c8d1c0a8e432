/*
 * Hosts the main screen after login, where a bottom navigation bar swaps five fragment instances
 * in one container. MainViewModel's LiveData streams drive logout, push-result errors and
 * app-update prompts. Push one-time codes reach the view model three ways: the launch intent,
 * onNewIntent, and a receiver registered between onStart and onStop. Handing over a code may make
 * the view model ask for the push offer dialog. Biometric enrolment is offered in onResume, and a
 * successful prompt stores the cipher in the view model. currFragId survives recreation through
 * saved instance state and tells onResume which tab to select.
 */
package com.beldaren.remonlineowner.ui

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.security.keystore.UserNotAuthenticatedException
import android.view.Gravity
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.example.biometricloginsample.BiometricPromptUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.RemOnlineDirectorApplication
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CheckVersionResponse
import com.beldaren.remonlineowner.ui.cashboxes.CashBoxesFragment
import com.beldaren.remonlineowner.ui.dialogs.FingerPrintOfferDialog
import com.beldaren.remonlineowner.ui.dialogs.PushOfferDialog
import com.beldaren.remonlineowner.ui.employees.EmployeesFragment
import com.beldaren.remonlineowner.ui.login.LoginActivity
import com.beldaren.remonlineowner.ui.rates.RatesFragment
import com.beldaren.remonlineowner.ui.report.ReportFragment
import com.beldaren.remonlineowner.ui.settings.SettingsFragment
import timber.log.Timber

/**
 * Activity shown after login; its lifecycle callbacks and inner listeners all work through the
 * single mainViewModel.
 */
class MainActivity : BaseActivity() {

    private lateinit var mainViewModel: MainViewModel

    /**
     * Bundle key under which currFragId is saved in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private val FRAGMENT_KEY = "CurrFragment"

    private lateinit var navHostFragment: FrameLayout
    private lateinit var  bottomNav : BottomNavigationView

    /**
     * Menu item id of the tab last shown; 0 means no tab yet, and onResume then selects the report
     * tab. Only NavController and onRestoreInstanceState assign it.
     */
    private var currFragId : Int = 0
    /**
     * Non-null only from accepting the fingerprint offer until success or onStop. promptInfo is
     * assigned right after it, so onStart reads promptInfo only when it is set.
     */
    private var biometricPrompt : BiometricPrompt? = null
    private lateinit var  promptInfo : BiometricPrompt.PromptInfo

    /**
     * One receiver instance, registered in onStart and unregistered in onStop so each registration
     * has a matching removal.
     */
    private val pushReceiver : PushBroadcastReceiver = PushBroadcastReceiver()

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Created once per onCreate and reused by every tab switch, so returning to a tab puts the
     * same instance back in the container.
     */
    private lateinit var reportFragment: ReportFragment
    private lateinit var cashBoxesFragment: CashBoxesFragment
    private lateinit var ratesFragment: RatesFragment
    private lateinit var employeesFragment: EmployeesFragment
    private lateinit var settingsFragment: SettingsFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // The dialogs take their listeners in the constructor: a restored one is built with this activity's.
        supportFragmentManager.fragmentFactory = DialogFactory()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setStatusBar()

        Timber.d( "Creating Main activity")
        navHostFragment = findViewById(R.id.main_nav_host_fragment)

        mainViewModel = ViewModelProvider(
            this,
            viewModelFactory
        ).get(MainViewModel::class.java)


        // The observers are tied to this activity's lifecycle; UpdateListener is attached before
        // checkVersion starts the request whose result it handles.
        mainViewModel.getAuthListener().observe(this, AuthListener())
        mainViewModel.getPushListener().observe(this, PushResultListener())
        mainViewModel.getCheckVersionResult().observe(this, UpdateListener())
        mainViewModel.checkVersion()

        Timber.e("Intent got: ${intent.action} - ${intent.hasExtra("otp")} - ${intent.hasExtra("is_enabled")}  - ${intent.getStringExtra("is_enabled")}")
        // An "otp" extra in the launch intent is stored in the view model. "is_enabled" becomes
        // true only for the text "true" in any case, any other text gives false, and a missing
        // extra leaves null.
        if (intent.getStringExtra("otp") != null) {
            var paired : Boolean? = null
            if (intent.hasExtra("is_enabled")) {
                paired = intent.getStringExtra("is_enabled")?.toBoolean()
            }
            val otp  = intent.getStringExtra("otp")!!
            mainViewModel.setOTP(otp, paired)
            // With the code stored but no session, the user is sent to login. The return skips the
            // fragment and navigation setup, and Android does not run onStart, onResume or onStop
            // after finish() inside onCreate, so the unset lateinit fields are never read.
            if (mainViewModel.isAuthenticated() == false) {
                this.startActivity(
                    Intent(
                        this,
                        LoginActivity::class.java
                    ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
                finish()
                return
            }
        }

        reportFragment = ReportFragment()
        cashBoxesFragment = CashBoxesFragment()
        ratesFragment = RatesFragment()
        employeesFragment = EmployeesFragment()
        settingsFragment = SettingsFragment()


        bottomNav = findViewById(R.id.botton_nav_menu)
        // Every tab change goes through NavController, including the ones onResume triggers by
        // setting selectedItemId.
        bottomNav.setOnNavigationItemSelectedListener(NavController())


        Timber.d("Push needed: ${mainViewModel.pushNeeded}")

        // Only an explicit true shows the offer; null or false shows nothing.
        if (mainViewModel.pushNeeded == true) {
            PushOfferDialog(PushListener(), mainViewModel.checkPush()).show(supportFragmentManager, "Push dialog")
        }

        // Runs on every onCreate, so a recreated activity logs the LOGIN event again.
        firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(FRAGMENT_KEY, currFragId)
    }

    /**
     * Runs after onStart and before onResume, so the restored tab id is in place for onResume;
     * getInt yields 0 when the key is absent.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        Timber.d("OnRestore ...")
        super.onRestoreInstanceState(savedInstanceState)
        currFragId = savedInstanceState.getInt(FRAGMENT_KEY)
    }

    override fun onStart() {
        super.onStart()
        Timber.d("Auth Bio Login by start main")
        biometricPrompt?.authenticate(promptInfo)
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering the push action to this receiver.
        ContextCompat.registerReceiver(
            this,
            pushReceiver,
            IntentFilter("com.beldaren.PUSH_ACTION"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }


    override fun onResume() {
        super.onResume()
        Timber.d("Curr frag id: ${bottomNav.selectedItemId} :: ${currFragId}")
        // Fresh start: currFragId is 0, so the report tab is selected and NavController records
        // its id. After recreation, the saved id is applied only while the view reports no
        // selection (0); otherwise the view's current selection stays.
        if (currFragId == 0) {
            bottomNav.selectedItemId = R.id.report_fragment_nav

        } else {
            if (bottomNav.selectedItemId == 0) {
                bottomNav.selectedItemId = currFragId
            }
        }

        // Both checks must pass. offerFingerPrint(false) is recorded as soon as the dialog is
        // shown, so later resumes don't show it again whatever the user answers.
        if (mainViewModel.checkFingerprint()) {
            if (mainViewModel.canBiometrics()) {
                FingerPrintOfferDialog(FingerPrintListener()).show(supportFragmentManager, "Offer fingerprint")
                mainViewModel.offerFingerPrint(false)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancels any running prompt and drops it, then removes the receiver registered in
        // onStart.
        biometricPrompt?.cancelAuthentication()
        biometricPrompt = null
        unregisterReceiver(pushReceiver)
    }


    /**
     * A true value clears viewModelStore, discarding every view model held by this activity;
     * mainViewModel still points at the cleared instance.
     */
    inner class AuthListener: Observer<Boolean> {
        override fun onChanged(authFailed: Boolean) {
            Timber.d("Report unauthorized change: ${authFailed}")
            if (authFailed) {
                Timber.d("LOGGING OUT>>>")
                viewModelStore.clear()
            }
        }

    }

    /**
     * Each known menu id replaces the container's content with its fragment and records
     * currFragId. Any other id changes nothing, but returning true still marks the item as
     * selected.
     */
    inner class NavController:
            BottomNavigationView.OnNavigationItemSelectedListener {

        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.cashbox_fragment_nav -> {
                    supportFragmentManager.beginTransaction().replace(R.id.main_nav_host_fragment, cashBoxesFragment).commit()
                    currFragId = R.id.cashbox_fragment_nav
                }
                R.id.employees_fragment_nav -> {
                    supportFragmentManager.beginTransaction().replace(R.id.main_nav_host_fragment, employeesFragment).commit()
                    currFragId = R.id.employees_fragment_nav
                }
                R.id.rates_fragment_nav -> {
                    supportFragmentManager.beginTransaction().replace(R.id.main_nav_host_fragment, ratesFragment).commit()
                    currFragId = R.id.rates_fragment_nav
                }
                R.id.report_fragment_nav -> {
                    supportFragmentManager.beginTransaction().replace(R.id.main_nav_host_fragment, reportFragment).commit()
                    currFragId = R.id.report_fragment_nav
                }
                R.id.settings_fragment_nav -> {
                    supportFragmentManager.beginTransaction().replace(R.id.main_nav_host_fragment, settingsFragment).commit()
                    currFragId = R.id.settings_fragment_nav
                }
            }
            return true
        }
    }

    /**
     * Success callback of the prompt built in FingerPrintListener.onPositive. It stores the
     * result's cipher, enables fingerprint login and stops further offers. It then drops the
     * prompt, so onStart won't authenticate it again.
     */
    fun processBiometricResult(authResult:  BiometricPrompt.AuthenticationResult) {
        mainViewModel.setCipher(authResult)
        mainViewModel.setFingerprintAuth(true)
        mainViewModel.offerFingerPrint(false)
        biometricPrompt = null
    }


    inner class FingerPrintListener : FingerPrintOfferDialog.Listener {
        override fun onPositive() {
            // The prompt and promptInfo are both built before authenticate is called.
            // UserNotAuthenticatedException leads to a single retry. Any other exception clears
            // the stored cipher before retrying. An exception from a retry is not caught here.
            biometricPrompt = BiometricPromptUtils.createBiometricPrompt(this@MainActivity, fun(result: BiometricPrompt.AuthenticationResult) {
                processBiometricResult(result)
            })
            promptInfo = BiometricPromptUtils.createPromptInfo(this@MainActivity)
            Timber.d("Auth Bio Login main by accept")
            try {
                biometricPrompt?.authenticate(promptInfo)
            } catch (ex: UserNotAuthenticatedException) {
                biometricPrompt?.authenticate(promptInfo)
            } catch (ex: Exception) {
                mainViewModel.clearCipher()
                Timber.d("Auth Bio Login main by accept exception")
                biometricPrompt?.authenticate(promptInfo)
            }
        }

        /**
         * Declining and dismissing both record that the offer should not be shown again.
         */
        override fun onNegative() {
            mainViewModel.offerFingerPrint(false)
        }

        override fun onDismiss() {
            mainViewModel.offerFingerPrint(false)
        }
    }

    /**
     * A button answer is sent through sendPushResult; dismissing the dialog clears the pending
     * push state instead.
     */
    inner class PushListener : PushOfferDialog.Listener {
        override fun onPositive() {
            mainViewModel.sendPushResult(true)
        }

        override fun onNegative() {
            mainViewModel.sendPushResult(false)
        }

        override fun onDismiss() {
            Timber.d("Push Dismissed")
            mainViewModel.clearPush()
        }
    }

    inner class DialogFactory : FragmentFactory() {
        override fun instantiate(classLoader: ClassLoader, className: String): Fragment = when (className) {
            // Restored dialogs get fresh listeners bound to this activity instance.
            FingerPrintOfferDialog::class.java.name -> FingerPrintOfferDialog(FingerPrintListener())
            // This factory runs inside super.onCreate, before mainViewModel is assigned, so the
            // push setting is read from the application's settingsDataSource instead of checkPush
            // on the view model.
            PushOfferDialog::class.java.name -> PushOfferDialog(PushListener(), (application as RemOnlineDirectorApplication).settingsDataSource.checkPush())
            else -> super.instantiate(classLoader, className)
        }
    }

    inner class PushResultListener: Observer<Boolean>{
        /**
         * A true value is shown as a long red snackbar naming a lost server connection; false and
         * null show nothing.
         */
        override fun onChanged(value: Boolean?) {
            value?.let {
                if (value) {
                    val snackbar = Snackbar.make(
                        navHostFragment,
                        this@MainActivity.getString(R.string.label_no_conntection_server),
                        Snackbar.LENGTH_LONG
                    ).setBackgroundTint(resources.getColor(R.color.red100_mobile))
                    val snackbarView = snackbar.view
                    // Moves the bar to the top of the screen by rewriting the gravity in its
                    // layout params.
                    val params = snackbarView.layoutParams as FrameLayout.LayoutParams
                    params.gravity = Gravity.TOP
                    snackbarView.layoutParams = params
                    snackbar.show()
                }
            }
        }
    }

    /**
     * Broadcasts with the push action take the same path as intents delivered through onNewIntent.
     */
    inner class PushBroadcastReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            processPushIntent(intent)

        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        processPushIntent(intent)
    }

    /**
     * Parses the code the same way as onCreate, with no login redirect. The dialog check runs even
     * without an "otp" extra, so a pending push request is shown on any call. cancelAll removes
     * every notification this app has posted.
     */
    private fun processPushIntent(intent: Intent?) {
        Timber.d("Got intent: ${intent?.hasExtra("otp")} --- ")
        if (intent?.getStringExtra("otp") != null) {
            var paired:Boolean? = null
            if (intent.hasExtra("is_enabled")) {
                paired = intent.getStringExtra("is_enabled")?.toBoolean()
            }
            val otp  = intent.getStringExtra("otp")!!
            mainViewModel.setOTP(otp, paired)
        }

        if (mainViewModel.pushNeeded == true) {
            PushOfferDialog(PushListener(), mainViewModel.checkPush()).show(supportFragmentManager, "push_dialog")
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
        }
    }


    /**
     * A 409 failure marks the update as forced before offerUpdate runs, so the non-cancelable
     * dialog appears. Other failures go to processRequestError with navHostFragment. A success
     * offers the optional update only when one is available and none was offered yet. Null data
     * changes nothing.
     */
    inner class UpdateListener: Observer<ApiResponse<CheckVersionResponse>> {
        override fun onChanged(response: ApiResponse<CheckVersionResponse>) {
            Timber.d("Update arrived!!!")
            if (response is Failure) {
                when (response.code) {
                    409 -> {
                        mainViewModel.setForceUpdate()
                        offerUpdate()
                    }


                    else -> {
                        processRequestError(response, navHostFragment)
                    }
                }
            } else
            if (response is  Success) {
                response.data?.let { checkVersion ->
                    if (checkVersion.isUpdateAvailable) {
                        if (!mainViewModel.checkUpdateOffered()) {
                            Timber.d("offering update!!!")
                            offerUpdate()
                            return
                        }
                    }
                }
                Timber.d("proceed login!!!")
            }
        }
    }

    /**
     * Both branches open this package's store page. setPackage limits the intent to the Play Store
     * app, and when startActivity throws, for example because that app is missing, an error
     * snackbar is shown instead.
     */
    fun offerUpdate() {
        if (mainViewModel.checkForceUpdate()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.label_update_force_title)
            builder.setMessage(R.string.label_update_force_message)
            builder.setCancelable(false)
            builder.setPositiveButton(R.string.button_update) { dialog: DialogInterface, which: Int ->
                val intent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("https://play.google.com/store/apps/details?id=${this@MainActivity.packageName}") }
                intent.setPackage("com.android.vending")
                try {
                    startActivity(intent)
                } catch (ex: Exception) {
                    showSnackError(getString(R.string.notify_error_common))
                }
            }
            val dialog = builder.create()
            dialog.show()
            // getButton returns the dialog's buttons only after show(), which is why the button
            // styling comes last.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.label_new_version_title)
            builder.setMessage(R.string.label_new_version_message)
            builder.setPositiveButton(R.string.button_update) { dialog: DialogInterface, which: Int ->
                val intent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("https://play.google.com/store/apps/details?id=${this@MainActivity.packageName}") }
                intent.setPackage("com.android.vending")
                try {
                    startActivity(intent)
                } catch (ex: Exception) {
                    showSnackError(getString(R.string.notify_error_common))
                }
            }
            builder.setNeutralButton(R.string.button_update_not_now) { dialog: DialogInterface, which: Int ->
            }
            val dialog = builder.create()
            dialog.show()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isAllCaps = false
            // Only the optional dialog is recorded as offered, which makes UpdateListener skip it
            // next time; the forced path records nothing.
            mainViewModel.setUpdateOffered()
        }
    }

}
