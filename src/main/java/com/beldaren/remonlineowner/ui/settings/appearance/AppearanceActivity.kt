/*
 * Shows an appearance screen with one toggle saved in shared preferences, and also handles
 * two-factor confirmation pushes while the screen is open. Push data arrives either through
 * onNewIntent or through a broadcast receiver that is registered only between onStart and onStop.
 * Both paths go to processPushIntent, which hands the OTP to the view model and opens
 * PushOfferDialog when a confirmation is pending. The dialog's answer goes back to the view model
 * through PushListener. A failure reported by the view model's LiveData shows up as a snackbar at
 * the top of the screen.
 */
package com.beldaren.remonlineowner.ui.settings.appearance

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

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.snackbar.Snackbar
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.dialogs.PushOfferDialog

import kotlinx.android.synthetic.main.activity_appearance.*

import timber.log.Timber

class AppearanceActivity: BaseActivity() {

    /**
     * Set in onCreate, and every use goes through ?., so any call made before that is skipped
     * silently.
     */
    private var appearanceSettingsViewModel: AppearanceViewModel? = null

    private var prefs: SharedPreferences? = null

    private val pushReceiver: PushBroadcastReceiver = PushBroadcastReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appearance)
        setStatusBar()

        setSupportActionBar(appearance_settings_toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        appearance_settings_toolbar.navigationIcon?.setColorFilter(resources.getColor(R.color.blue_primary), PorterDuff.Mode.SRC_ATOP)

        // Must be set before the switch state is read below and before SettingListener writes to
        // it.
        prefs = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)

        appearanceSettingsViewModel = ViewModelProvider(this, viewModelFactory).get(AppearanceViewModel::class.java)
        // The observer is bound to this activity's lifecycle, so failure snackbars are only
        // delivered while the screen is at least started.
        appearanceSettingsViewModel?.getPushListener()?.observe(this, PushResultListener())

        // Falls back to off when the key has never been written.
        appearance_switch_show_coins.isChecked = prefs?.getBoolean(getString(R.string.prefs_appearance_show_coins), false) ?: false
        // The listener sits on the surrounding frame rather than on the switch, and
        // SettingListener keeps the switch and the stored flag in step.
        appearance_frame_show_coins.setOnClickListener(SettingListener())
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister call in onStop. RECEIVER_NOT_EXPORTED means other apps cannot
        // deliver this action to it.
        ContextCompat.registerReceiver(
            this,
            pushReceiver,
            IntentFilter("com.beldaren.PUSH_ACTION"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStop() {
        super.onStop()
        // Must match the registration in onStart, because unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(pushReceiver)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Sends the toolbar's up arrow through the same exit animation as the back button.
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_left_right)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        processPushIntent(intent)
    }

    // Stores the OTP carried by a push and offers the confirmation dialog when one is pending
    private fun processPushIntent(intent: Intent?) {
        Timber.d("Got intent: ${intent?.hasExtra("otp")} --- ")
        intent?.let {
            intent.getStringExtra("otp")?.let {
                // Stays null when the extra is missing. The string "true" in any letter case gives
                // true, and any other value gives false.
                var isConfirmRequest: Boolean? = null
                if (intent.hasExtra("is_enabled")) {
                    isConfirmRequest = intent.getStringExtra("is_enabled")?.toBoolean()
                }
                appearanceSettingsViewModel?.let {
                    // The !! cannot fail here because the outer let has already seen a non-null
                    // "otp" extra.
                    it.setOTP(intent.getStringExtra("otp")!!, isConfirmRequest)
                }
            }
        }
        // Also runs when the intent carried no OTP, so a confirmation stored earlier still gets
        // its dialog.
        if (appearanceSettingsViewModel?.getPushNeeded() == true) {
            appearanceSettingsViewModel?.let {
                val pushType = it.checkPush()
                PushOfferDialog(PushListener(), pushType).show(supportFragmentManager, "push_dialog")
            }
            val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Clears every notification this app has posted once the dialog is shown.
            notificationManager.cancelAll()
        }
    }

    inner class SettingListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // Toggles from the switch's current state: when it is unchecked, it stores true and
            // checks the switch; when it is checked, it stores false and unchecks it.
            if (v?.id == R.id.appearance_frame_show_coins) {
                if (!appearance_switch_show_coins.isChecked) {
                    prefs?.edit()
                        ?.putBoolean(
                            getString(R.string.prefs_appearance_show_coins),
                            true
                        )
                        ?.apply()
                    appearance_switch_show_coins.isChecked = true
                }
                else {
                    prefs?.edit()
                        ?.putBoolean(
                            getString(R.string.prefs_appearance_show_coins),
                            false
                        )
                        ?.apply()
                    appearance_switch_show_coins.isChecked = false
                }
            }
        }
    }

    inner class PushListener : PushOfferDialog.Listener {
        override fun onPositive() {
            // Accepting and declining both go to sendPushResult, which picks the request from the
            // stored push type.
            appearanceSettingsViewModel?.sendPushResult(true)
        }

        override fun onNegative() {
            appearanceSettingsViewModel?.sendPushResult(false)
        }

        override fun onDismiss() {
            // Closing the dialog without an answer asks the view model to clear the stored push.
            appearanceSettingsViewModel?.clearPush()
        }
    }


    inner class PushResultListener : Observer<Boolean> {

        override fun onChanged(isFailed: Boolean?) {
            // Both null and false are treated as success, and nothing is shown.
            if (isFailed == true) {
                val snackbar =
                    Snackbar.make(findViewById<View>(R.id.employees_settings_frame), getString(R.string.label_no_conntection_server), Snackbar.LENGTH_LONG)
                        .setBackgroundTint(resources.getColor(R.color.red100_mobile))

                val layout: View = snackbar.view
                // The cast throws if the snackbar view's layout params are not FrameLayout ones.
                // Setting the gravity to TOP moves the snackbar from the bottom edge to the top.
                val params = layout.layoutParams as FrameLayout.LayoutParams
                params.gravity = Gravity.TOP
                layout.layoutParams = params
                snackbar.show()
            }
        }
    }

    inner class PushBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          // Runs on the main thread, so the dialog can be shown directly from here.
          processPushIntent(intent)
        }
    }
}
