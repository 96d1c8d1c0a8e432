/*
 * Shows the app's about screen with the version, a login page link, a support email and a privacy
 * policy link, and handles confirmation pushes. Push intents arrive through a broadcast receiver,
 * which is active only between onStart and onStop, and through onNewIntent. Both paths go to
 * processPushIntent, which stores the otp in the view model. If a push is pending, it opens
 * PushOfferDialog, whose buttons send the user's answer back through the view model. A true value
 * from the view model's push LiveData shows a red no-connection snackbar at the top.
 */
package com.beldaren.remonlineowner.ui.settings.about

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.beldaren.remonlineowner.BuildConfig
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.dialogs.PushOfferDialog
import timber.log.Timber

class AboutActivity : BaseActivity() {
    /**
     * Created once and registered again on every onStart.
     */
    private val pushReceiver: BroadcastReceiver = PushBroadcastReceiver()
    private lateinit var aboutViewModel: AboutViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setStatusBar()
        // Toolbar
        val toolbar = findViewById<Toolbar>(R.id.about_toolbar)
        setSupportActionBar(toolbar)
        // Показываем кнопку назад в тулбаре
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Иконку тулбара перекрашиваем в основной цвет
        val drawable = toolbar.navigationIcon
        if (drawable != null) {
            // SRC_ATOP recolours the back arrow's drawn pixels with the primary blue.
            drawable.setColorFilter(resources.getColor(R.color.blue_primary),
                    PorterDuff.Mode.SRC_ATOP)
        }
        // Must be assigned before processPushIntent can run, since aboutViewModel is lateinit; the
        // receiver is registered only in onStart, which comes after this.
        aboutViewModel = ViewModelProvider(this, viewModelFactory)[AboutViewModel::class.java]
        aboutViewModel.getPushListener().observe(this, PushResultListener())
        // версия приложения
        findViewById<TextView>(com.beldaren.orderryboss.R.id.about_version).run {
            // Appends the version to the label's existing text, so "Version" with version name 1.2
            // becomes "Version 1.2".
            text = "$text ${BuildConfig.VERSION_NAME}"
        }
        // Кнопка входа в кабинет
        findViewById<TextView>(R.id.about_enter_account).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_url_login))))
        }
        // Отправка письма
        findViewById<LinearLayout>(R.id.about_email_frame).setOnClickListener {
            // SENDTO with a mailto URI lets only email apps handle it, with the support address
            // from resources.
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                    getString(R.string.about_email_support), null)))
        }
        // Открытие политики конфиденциальности в браузере
        findViewById<LinearLayout>(R.id.about_confidential_frame).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_url_privacy))))
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routes the toolbar arrow through onBackPressed so the same exit transition is applied.
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.transition.no_animation_transition,
                R.transition.transition_left_right)
    }

    override fun onStart() {
        super.onStart()
        // Not exported, so broadcasts from other apps are not delivered; each registration is
        // paired with the unregister in onStop.
        ContextCompat.registerReceiver(this, pushReceiver, IntentFilter("com.beldaren.PUSH_ACTION"),
                ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStop() {
        super.onStop()
        // Must match the registration in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(pushReceiver)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        processPushIntent(intent)
    }

    private fun processPushIntent(intent: Intent?) {
        // Logs only whether an otp is present, not its value.
        Timber.d("Got intent: otp present = ${intent?.getStringExtra("otp") != null} --- ")
        // если это интент пуша, достаём данные для 2FP
        if (intent != null && intent.getStringExtra("otp") != null) {
            // если интент пуша содержит флажок, это включение 2FP
            val isEnable = if(intent.hasExtra("is_enabled"))
                // A string "true" in any letter case gives true and any other string gives false;
                // a missing key, or a non-string value, gives null.
                intent.getStringExtra("is_enabled")?.toBoolean()
            else
                null
            // Cannot be null here, because the enclosing check already read a non-null otp.
            val otp = intent.getStringExtra("otp")!!
            aboutViewModel.setOTP(otp, isEnable)
        }
        // Checked even without an otp in the intent, so a push stored earlier still opens the
        // dialog.
        if (aboutViewModel.getPushNeeded()) {
            val offerDialog = PushOfferDialog(PushListener(), aboutViewModel.checkPush())
            offerDialog.show(supportFragmentManager, "push_dialog")
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Clears every notification this app has shown once the dialog is up.
            notificationManager.cancelAll()
        }
    }

    inner class PushResultListener: Observer<Boolean> {
        override fun onChanged(result: Boolean?) {
            // Only true shows the snackbar; false and null are ignored.
            if (result != null && result) {
                val snackbar = Snackbar.make(this@AboutActivity.findViewById(R.id.about_frame), getString(R.string.label_no_conntection_server),
                        Snackbar.LENGTH_LONG).setBackgroundTint(resources.getColor(R.color.red100_mobile))
                // Expects the snackbar view's layout params to be FrameLayout.LayoutParams;
                // setting Gravity.TOP moves the snackbar to the top of the screen.
                val params = snackbar.view.layoutParams as FrameLayout.LayoutParams
                params.gravity = Gravity.TOP
                snackbar.view.layoutParams = params
                snackbar.show()
            }
        }
    }

    /**
     * The positive and negative buttons send the user's answer, while a dismiss only clears the
     * stored push.
     */
    inner class PushListener: PushOfferDialog.Listener {
        override fun onPositive() {
            aboutViewModel.sendPushResult(true)
        }

        override fun onNegative() {
            aboutViewModel.sendPushResult(false)
        }

        override fun onDismiss() {
            aboutViewModel.clearPush()
        }
    }
    /**
     * Приёмник широковещательных интентов
     */
    inner class PushBroadcastReceiver : BroadcastReceiver() {
        /**
         * Takes the same path as onNewIntent, so a push arriving while the screen is started is
         * handled in place.
         */
        override fun onReceive(context: Context, intent: Intent) {
            processPushIntent(intent)
        }
    }
}
