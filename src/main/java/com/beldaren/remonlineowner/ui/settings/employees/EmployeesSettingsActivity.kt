/*
 * Shows a settings screen with six switches that control how employees are displayed. Four of them
 * are toggled by tapping their row frames, and each tap writes the new value straight to private
 * SharedPreferences; the name/surname and role switches are display-only. While the screen is
 * started it also handles push intents, from a non-exported broadcast or from onNewIntent. It
 * passes any "otp" extra to the view model and, when the view model reports a push decision is
 * needed, shows PushOfferDialog and clears notifications. The dialog's answer goes back through
 * the view model, whose observed Boolean reports failure as a red snackbar at the top.
 */
package com.beldaren.remonlineowner.ui.settings.employees

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.dialogs.PushOfferDialog
import timber.log.Timber

class EmployeesSettingsActivity : BaseActivity() {

    /**
     * Assigned in onCreate; all reads fall back through ?: and all writes are skipped through ?.
     * if it is null.
     */
    private var prefs: SharedPreferences? = null

    private lateinit var employeesSettingsViewModel: EmployeesSettingsViewModel

    //image switches
    private lateinit var nameSurnameSwitch: SwitchCompat
    private lateinit var roleSwitch: SwitchCompat
    private lateinit var entranceSwitch: SwitchCompat
    private lateinit var ipSwitch: SwitchCompat
    private lateinit var callButtonSwitch: SwitchCompat
    private lateinit var smsButtonSwitch: SwitchCompat

    //image switches frames
    private lateinit var frameNameSurname: RelativeLayout
    private lateinit var frameRole: RelativeLayout
    private lateinit var frameEntrance: RelativeLayout
    private lateinit var frameIP: RelativeLayout
    private lateinit var frameCallButton: RelativeLayout
    private lateinit var frameSMSButton: RelativeLayout

    /**
     * One instance is kept so that onStop unregisters the same object onStart registered.
     */
    private val pushReceiver = PushBroadcastReceiver()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_employees_settings)
        setStatusBar()

        val toolbar: Toolbar = findViewById(R.id.employees_settings_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.navigationIcon?.setColorFilter(
                resources.getColor(R.color.blue_primary),
                PorterDuff.Mode.SRC_ATOP
        )

        employeesSettingsViewModel = ViewModelProvider(this, viewModelFactory)
                .get(EmployeesSettingsViewModel::class.java)

        // Observation is bound to this activity's lifecycle, so results stop arriving once it is
        // destroyed.
        employeesSettingsViewModel.getPushListener().observe(this, PushResultListener())

        prefs = this.getSharedPreferences(
                getString(R.string.prefs_name), Context.MODE_PRIVATE)

        val listener = SettingListener()

        nameSurnameSwitch = findViewById(R.id.settings_switch_name_surname)
        // A missing key reads as true, so a fresh install shows this option on.
        nameSurnameSwitch.isChecked = prefs?.getBoolean(getString(R.string.prefs_name_surname), true) ?: true
        // Disabled, not clickable and given no frame listener, so the stored value is only
        // displayed here.
        nameSurnameSwitch.isEnabled = false
        nameSurnameSwitch.isClickable = false
        frameNameSurname = findViewById(R.id.settings_frame_name_surname)

        roleSwitch = findViewById(R.id.settings_switch_role)
        roleSwitch.isChecked = prefs?.getBoolean(getString(R.string.prefs_role), true) ?: false
        roleSwitch.isEnabled = false
        roleSwitch.isClickable = false

        entranceSwitch = findViewById(R.id.settings_switch_entrance)
        entranceSwitch.isChecked = prefs?.getBoolean(getString(R.string.prefs_entrance), true) ?: false
        // The switch ignores taps itself; only the frame's SettingListener flips it, so the switch
        // and the stored preference change together.
        entranceSwitch.isClickable = false
        frameEntrance = findViewById(R.id.settings_frame_entrance)
        frameEntrance.setOnClickListener(listener)

        ipSwitch = findViewById(R.id.settings_switch_ip)
        ipSwitch.isChecked = prefs?.getBoolean(getString(R.string.prefs_ip), true) ?: false
        ipSwitch.isClickable = false
        frameIP = findViewById(R.id.settings_frame_ip)
        frameIP.setOnClickListener(listener)


        callButtonSwitch = findViewById(R.id.settings_switch_call_button)
        callButtonSwitch.isChecked = prefs?.getBoolean(getString(R.string.prefs_call_button), true) ?: false
        callButtonSwitch.isClickable = false
        frameCallButton = findViewById(R.id.settings_frame_call_button)
        frameCallButton.setOnClickListener(listener)

        smsButtonSwitch = findViewById(R.id.settings_switch_sms_button)
        smsButtonSwitch.isChecked = prefs?.getBoolean(getString(R.string.prefs_sms_button), true) ?: false
        smsButtonSwitch.isClickable = false
        frameSMSButton = findViewById(R.id.settings_frame_sms_button)
        frameSMSButton.setOnClickListener(listener)
    }

    override fun onStart() {
        super.onStart()
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
        ContextCompat.registerReceiver(
                this,
                pushReceiver,
                IntentFilter("com.beldaren.PUSH_ACTION"),
                ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStop() {
        super.onStop()
        // Must stay paired with the registration in onStart, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(pushReceiver)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * A push that reopens an existing instance of this activity arrives here and takes the same
     * path as the broadcast.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        processPushIntent(intent)
    }

    /**
     * The OTP is forwarded only when the "otp" extra exists. "is_enabled" is parsed with
     * toBoolean, so "TRUE" gives true, "yes" gives false, and an absent extra leaves null. The
     * dialog check below runs for every intent, even one without an OTP.
     */
    private fun processPushIntent(intent: Intent?) {

        Timber.d("Got intent: ${intent?.getStringExtra("otp")} --- ")

        var isPushOn: Boolean? = null
        if (intent != null && intent.getStringExtra("otp") != null) {

            if (intent.hasExtra("is_enabled")) {
                isPushOn = intent.getStringExtra("is_enabled")?.toBoolean()
            }

            // The not-null assertion relies on the check above, which reads the same extra.
            employeesSettingsViewModel.setOTP(intent.getStringExtra("otp")!!, isPushOn)
        }

        if (employeesSettingsViewModel.getPushNeeded()) {
            // The dialog is given the view model's checkPush() result and reports user choices
            // through PushListener.
            val dialog = PushOfferDialog(PushListener(), employeesSettingsViewModel.checkPush())
            dialog.show(supportFragmentManager, "push_dialog")

            val manager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Cancels every notification this app has posted, not only the push that led here.
            manager.cancelAll()
        }
    }


    inner class SettingListener : View.OnClickListener {

        /**
         * Each branch reads the switch's current state and stores the opposite. For example, if
         * the entrance switch is checked, a tap writes false under prefs_entrance and unchecks it.
         * apply() updates the in-memory preferences at once and writes to disk in the background.
         * Taps on views with other ids fall through the when and do nothing.
         */
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.settings_frame_entrance -> {
                    if (!entranceSwitch.isChecked) {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_entrance), true)?.apply()
                        entranceSwitch.isChecked = true
                    } else {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_entrance), false)?.apply()
                        entranceSwitch.isChecked = false
                    }
                }
                R.id.settings_frame_ip -> {
                    if (!ipSwitch.isChecked) {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_ip), true)?.apply()
                        ipSwitch.isChecked = true
                    } else {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_ip), false)?.apply()
                        ipSwitch.isChecked = false
                    }
                }
                R.id.settings_frame_call_button -> {
                    if (!callButtonSwitch.isChecked) {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_call_button), true)?.apply()
                        callButtonSwitch.isChecked = true
                    } else {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_call_button), false)?.apply()
                        callButtonSwitch.isChecked = false
                    }
                }
                R.id.settings_frame_sms_button -> {
                    if (!smsButtonSwitch.isChecked) {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_sms_button), true)?.apply()
                        smsButtonSwitch.isChecked = true
                    } else {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_sms_button), false)?.apply()
                        smsButtonSwitch.isChecked = false
                    }
                }
            }
        }
    }

    inner class PushBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // onReceive runs on the main thread when no handler is given, which lets
            // processPushIntent show the dialog directly.
            processPushIntent(intent)

        }

    }

    /**
     * Yes and no are sent to the server through the view model. Dismissing only clears the pending
     * push state.
     */
    inner class PushListener : PushOfferDialog.Listener {

        override fun onPositive() {
            employeesSettingsViewModel.sendPushResult(true)
        }

        override fun onNegative() {
            employeesSettingsViewModel.sendPushResult(false)
        }

        override fun onDismiss() {
            employeesSettingsViewModel.clearPush()
        }

    }

    inner class PushResultListener : Observer<Boolean> {

        override fun onChanged(isFailure: Boolean?) {
            // A null or false value means success and is ignored, so only a true value shows the
            // error.
            if (isFailure != null && isFailure) {
                val textSnack = getString(R.string.label_no_conntection_server)
                val snackbar = Snackbar.make(findViewById(R.id.employees_settings_frame), textSnack, Snackbar.LENGTH_LONG)
                snackbar
                        .setBackgroundTint(resources.getColor(R.color.red100_mobile))

                // The cast requires the parent that Snackbar picks from employees_settings_frame
                // to give FrameLayout params. Setting gravity to TOP then moves the bar from the
                // bottom to the top of that parent.
                val params = snackbar.view.layoutParams as FrameLayout.LayoutParams
                params.gravity = Gravity.TOP
                snackbar.view.layoutParams = params

                snackbar.show()
            }
        }
    }
}
