/*
 * Base for screens that share a view model factory, Lokalise-wrapped resources, top-anchored
 * snackbars and a common mapping of request failures to user feedback. onCreate fetches the
 * factory and a BaseViewModel and remembers the stored locale code. onResume compares that code
 * with the currently stored value and recreates the activity when they differ, so a language
 * chosen on another screen takes effect on return. The helpers are meant for use after onCreate,
 * since they need the window and, for code 409, baseViewModel.
 */
package com.beldaren.remonlineowner.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.snackbar.Snackbar
import com.lokalise.sdk.LokaliseContextWrapper
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.RemOnlineDirectorApplication
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.ui.login.LoginActivity

open class BaseActivity : AppCompatActivity() {

    protected lateinit var viewModelFactory: ViewModelProvider.Factory
    protected lateinit var baseViewModel: BaseViewModel
    /**
     * Locale code as read at creation; "none" stands for no stored choice.
     */
    private var langCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModelFactory = (application as RemOnlineDirectorApplication).viewModelFactory
        baseViewModel = ViewModelProvider(this, viewModelFactory)
            .get(BaseViewModel::class.java)
        // Because the default is non-null, the !! holds unless a null string was stored under that
        // key.
        langCode =
            getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
                .getString(resources.getString(R.string.prefs_locale), "none")!!
    }

    protected fun setStatusBar() {
        // Only light mode changes the bars; in night mode the system defaults stay.
        if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
            // API 30 and above use the insets controller, setting only the light-status-bar bit
            // through its mask.
            if (Build.VERSION.SDK_INT >= 30) {
                window.insetsController?.setSystemBarsAppearance(
                    APPEARANCE_LIGHT_STATUS_BARS,
                    APPEARANCE_LIGHT_STATUS_BARS
                )
            } else {
                // Assignment replaces every other visibility flag. API 26 to 29 also get a light
                // navigation bar, and older versions get only the light status bar.
                window.decorView.systemUiVisibility =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    } else {
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    }
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping here, before the activity's resources are created, routes resource lookups
        // through Lokalise; a null base throws.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    /**
     * Blue snackbar with a checkmark icon. onRefresh runs right after show, not when the snackbar
     * is dismissed.
     */
    protected fun showSnackSuccess(message: String, onRefresh: () -> Unit = {}) {
        val snackbar =
            Snackbar.make(
                window.decorView.findViewById(android.R.id.content),
                message,
                Snackbar.LENGTH_LONG
            )
                .setBackgroundTint(ContextCompat.getColor(this, R.color.blue100_mobile))
        // Any touch dismisses the snackbar. The event is then passed on so the view still handles
        // it, and that result is returned.
        snackbar.view.setOnTouchListener { v, event ->
            v.performClick()
            snackbar.dismiss()
            v.onTouchEvent(event)
        }
        (snackbar.view.layoutParams as FrameLayout.LayoutParams).apply {
            // Top gravity shows the snackbar at the top of the frame instead of the bottom. The
            // params are assigned back so the view lays itself out again with them.
            gravity = Gravity.TOP
        }.let {
            snackbar.view.layoutParams = it
        }
        val textView = snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checkmark_round, 0, 0, 0)
        textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        textView.setTextColor(ContextCompat.getColor(this, R.color.white))
        textView.compoundDrawablePadding =
            resources.getDimensionPixelOffset(R.dimen.snack_icon_padding)
        snackbar.show()
        onRefresh()
    }

    /**
     * Same layout and touch dismissal as the success snackbar, but red with a warning icon and no
     * callback.
     */
    protected fun showSnackError(text: String) {
        val snackbar =
            Snackbar.make(
                window.decorView.findViewById(android.R.id.content),
                text,
                Snackbar.LENGTH_LONG
            )
                .setBackgroundTint(ContextCompat.getColor(this, R.color.red100_mobile))
        snackbar.view.setOnTouchListener { v, event ->
            v.performClick()
            snackbar.dismiss()
            v.onTouchEvent(event)
        }
        (snackbar.view.layoutParams as FrameLayout.LayoutParams).apply {
            gravity = Gravity.TOP
        }.let {
            snackbar.view.layoutParams = it
        }
        val textView = snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning, 0, 0, 0)
        textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        textView.setTextColor(ContextCompat.getColor(this, R.color.white))
        textView.compoundDrawablePadding =
            this.resources.getDimensionPixelOffset(R.dimen.snack_icon_padding)
        snackbar.show()
    }

    /**
     * Chooses the feedback from the failure code. A null code means no reply from the server and
     * 999 a general error; both are shown as red snackbars anchored to viewFrame. -200 shows the
     * login error dialog, 409 sets the force-update flag and returns to login, and any other code
     * shows the server's errorMessage in a dialog. For example, a Failure with code 404 ends in
     * that last dialog.
     */
    fun processRequestError(response: Failure, viewFrame: View) {
        when (response.code) {
            // These snackbars have no touch-to-dismiss listener and keep the default text color.
            null -> {
                val snackbar =
                    Snackbar.make(
                        viewFrame,
                        resources.getString(R.string.label_no_conntection_server),
                        Snackbar.LENGTH_LONG
                    )
                        .setBackgroundTint(ContextCompat.getColor(this, R.color.red100_mobile))
                (snackbar.view.layoutParams as FrameLayout.LayoutParams).apply {
                    gravity = Gravity.TOP
                }.let {
                    snackbar.view.layoutParams = it
                }
                val textView = snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning, 0, 0, 0)
                textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                textView.compoundDrawablePadding =
                    resources.getDimensionPixelOffset(R.dimen.snack_icon_padding)
                snackbar.show()
            }
            999 -> {
                val snackbar =
                    Snackbar.make(
                        viewFrame,
                        resources.getString(R.string.notify_error_common),
                        Snackbar.LENGTH_LONG
                    )
                        .setBackgroundTint(ContextCompat.getColor(this, R.color.red100_mobile))
                (snackbar.view.layoutParams as FrameLayout.LayoutParams).apply {
                    gravity = Gravity.TOP
                }.let {
                    snackbar.view.layoutParams = it
                }
                val textView = snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning, 0, 0, 0)
                textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                textView.compoundDrawablePadding =
                    resources.getDimensionPixelOffset(R.dimen.snack_icon_padding)
                snackbar.show()
            }
            -200 -> {
                AlertDialog.Builder(this)
                    .setMessage(
                        resources.getString(R.string.label_login_error_title)
                    )
                    .setPositiveButton("OK", null)
                    .create().show()
            }
            // The flag is set before navigating, so the login screen can read it. CLEAR_TOP
            // removes activities above an existing login screen in the task, and finish closes
            // this screen.
            409 -> {
                baseViewModel.setForceUpdate()
                startActivity(
                    Intent(this, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
                finish()
            }
            else -> {
                AlertDialog.Builder(this)
                    .setMessage(response.errorMessage)
                    .setPositiveButton("OK", null)
                    .create().show()
            }
        }
    }

    fun startIntent(intent: Intent) {
        // Checking first avoids an ActivityNotFoundException when no app can handle the intent;
        // the user sees an error snackbar instead.
        if (intent.resolveActivity(packageManager) == null) {
            showSnackError("Недоступно")
            return
        }
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        val newCode =
            getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
                .getString(resources.getString(R.string.prefs_locale), "none")
        // Example: the screen was created with "none", the user picks a language elsewhere and
        // comes back. The codes differ, so the new one is kept and recreate rebuilds the screen
        // with the new wrapper.
        if (langCode != newCode) {
            langCode = newCode!!
            recreate()
        }
    }
}
