/*
 * Shows the screen for a denied access state, built from the AccessType passed in the launching
 * intent, and lets the user log out. Text comes from the type's optional title and description
 * plus a paid-till date from NoAccessViewModel. Both the logout button and the back button call
 * NoAccessViewModel.logout. The activity watches the logout loading status and, once it reports
 * false, opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes itself. The view model
 * factory must be assigned before the ViewModelProvider call, and setContentView must run before
 * any findViewById lookup.
 */
package com.beldaren.remonlineowner.ui.no_access

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.RemOnlineDirectorApplication
import com.beldaren.remonlineowner.enums.AccessType
import com.beldaren.remonlineowner.extentions.toHtmlSpan
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.login.LoginActivity
import timber.log.Timber

class NoAccessActivity : BaseActivity() {

    private lateinit var viewModel: NoAccessViewModel

    /**
     * Intent extra key; whoever starts this activity must put an AccessType under it.
     */
    companion object {
        const val ACCESS_TYPE = "ACCESS_TYPE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Precondition: the extra must be present and be an AccessType, because the non-null cast
        // throws otherwise.
        val type = intent.getSerializableExtra(ACCESS_TYPE) as AccessType

        viewModelFactory = (application as RemOnlineDirectorApplication).viewModelFactory
        viewModel = ViewModelProvider(this, viewModelFactory).get(NoAccessViewModel::class.java)

        setContentView(R.layout.activity_no_access)
        setStatusBar()

        findViewById<TextView>(R.id.title_tv).apply {
            // A null title resource leaves the title text null instead of resolving a string.
            text = type.title?.let { getString(it) }
        }
        findViewById<TextView>(R.id.sub_title_tv).apply {
            // Built only when the type has a description: the paid-till sentence, one space, then
            // the description text.
            text = type.description?.let { description ->
                StringBuilder().apply {
                    append(
                        getString(
                            R.string.paywall_body_description_year,
                            viewModel.getPaidTill()
                        ).toHtmlSpan()
                    )
                    append(' ')
                    append(getString(description))
                }.toString()
            }
        }
        findViewById<FrameLayout>(R.id.button_logout).setOnClickListener {
            viewModel.logout()
        }

        // Null emissions are ignored. False means the logout work has finished, so the user is
        // sent to login. True is only logged.
        viewModel.getloadingStatus().observe(this, {
            it?.let {
                if (!it) {
                    startActivity(
                        Intent(this, LoginActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    )
                    finish()
                } else {
                    Timber.d("Loading ... ")
                }
            }
        })
    }

    override fun onBackPressed() {
        // Logout is started before the default back handling runs.
        viewModel.logout()
        super.onBackPressed()
    }
}
