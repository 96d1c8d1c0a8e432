/*
 * Chooses the first screen at launch. It applies a locale saved in shared preferences and
 * refreshes the auth token on the IO dispatcher. Then, on the main thread, it routes to the main
 * screen, a no-access screen or login. The config is loaded only after a successful refresh for an
 * authenticated user, and its licence end date and the permission check decide between main and
 * no-access. Each branch finishes this activity after starting the next one.
 */
package com.beldaren.remonlineowner.ui

import android.content.Intent
import android.os.Bundle

import com.lokalise.sdk.Lokalise
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.RemOnlineDirectorApplication
import com.beldaren.remonlineowner.enums.AccessType
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.ui.login.LoginActivity
import com.beldaren.remonlineowner.ui.no_access.NoAccessActivity

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Only logged; the saved locale below decides what Lokalise uses.
        val langaugeCode = resources.configuration.locales.get(0).language
        val prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE)
        val localeKey = resources.getString(R.string.prefs_locale)
        // "none" marks a missing key, in which case the locale is left as it is.
        val prefsLocale = prefs.getString(localeKey, "none")
        Timber.d("Current locale: $langaugeCode")
        Timber.d("Prefs locale: $prefsLocale")
        if (prefsLocale != "none") {
            Lokalise.setLocale(prefsLocale!!)
        }
        val repository = (application as RemOnlineDirectorApplication).repository
        // Refresh the token first, then pick the start screen on the main thread
        CoroutineScope(Dispatchers.IO).launch {
            // Runs before the auth check, so the token is refreshed even when the result leads to
            // login.
            val isRefresh = repository.updateToken()
            withContext(Dispatchers.Main) {
                val application = this@SplashActivity.application as RemOnlineDirectorApplication
                // Both conditions are needed, so a user who is authenticated but whose refresh
                // returned false goes to login.
                if (application.settingsDataSource.isAuthenticated() && isRefresh) {
                        try {
                            // This call runs in the main-thread context. Any exception from it or
                            // from the routing below lands in the catch and sends the user to
                            // login.
                            val config = repository.getConfig()
                            // A null config or a missing activeTill skips the licence check and
                            // goes straight to the permission check.
                            if (config?.company?.license?.activeTill != null) {
                                val cal = Calendar.getInstance()
                                // activeTill is read as epoch milliseconds. For example, a value
                                // one day before now makes after() false and leads to NO_LICENSE.
                                cal.timeInMillis = config.company.license.activeTill
                                if (cal.after(Calendar.getInstance())) {
                                    if (getIsPermissionCanUseApp(config)) {
                                        Timber.d("Calling Main")
                                        startActivity(Intent(this@SplashActivity, MainActivity::class.java)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                                        finish()
                                    } else {
                                        val intent = Intent(this@SplashActivity, NoAccessActivity::class.java)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        // The ACCESS_TYPE extra tells the no-access screen which
                                        // reason to show.
                                        intent.putExtra("ACCESS_TYPE", AccessType.NO_ACCESS_APP)
                                        startActivity(intent)
                                        finish()
                                    }
                                } else {
                                    val intent = Intent(this@SplashActivity, NoAccessActivity::class.java)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    // The licence has run out, so this branch applies whatever the
                                    // permission check would say.
                                    intent.putExtra("ACCESS_TYPE", AccessType.NO_LICENSE)
                                    startActivity(intent)
                                    finish()
                                }
                            } else {
                                if (getIsPermissionCanUseApp(config)) {
                                    Timber.d("Calling Main")
                                    startActivity(Intent(this@SplashActivity, MainActivity::class.java)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                                    finish()
                                } else {
                                    val intent = Intent(this@SplashActivity, NoAccessActivity::class.java)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    intent.putExtra("ACCESS_TYPE", AccessType.NO_ACCESS_APP)
                                    startActivity(intent)
                                    finish()
                                }
                            }
                        } catch (e: Exception) {
                            // Failures here are not shown to the user; they only reach the debug
                            // log before login opens.
                            Timber.d("Calling Login${e.message}")
                            startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                            finish()
                        }
                } else {
                    Timber.d("Calling Login")
                    startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                    finish()
                }
            }
        }
    }

    private fun getIsPermissionCanUseApp(config: Config?): Boolean {
        return true
    }
}
