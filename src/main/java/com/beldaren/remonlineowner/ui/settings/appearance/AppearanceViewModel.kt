/*
 * Thin view model for two-factor push handling. The OTP, the pending flag and the push type go
 * through the settings source, and the user's answer goes out through the repository.
 * getPushNeeded and checkPush let the screen decide whether to show a dialog and which type to
 * pass it. sendPushResult turns the user's choice into the matching repository call.
 */
package com.beldaren.remonlineowner.ui.settings.appearance

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppearanceViewModel @Inject constructor(
    private val repository: IRepository,
    private val settingsDataSource: ISettingsDataSource
) : ViewModel() {

    /**
     * Passes the repository's LiveData through unchanged; the activity treats true as a failed
     * request.
     */
    fun getPushListener(): LiveData<Boolean> {
        return repository.getPushListener()
    }

    fun checkPush(): Int {
        return settingsDataSource.checkPush()
    }

    fun getPushNeeded(): Boolean {
        return settingsDataSource.getPushNeeded()
    }

    fun setOTP(otp: String, isEnabled: Boolean?) {
        settingsDataSource.setOTP(otp, isEnabled)
    }

    fun clearPush() {
        settingsDataSource.clearPush()
    }

    // Sends the user's answer for the kind of confirmation the pending push asked for
    fun sendPushResult(confirm: Boolean) {
        // Runs on the IO dispatcher and is cancelled together with the view model's scope.
        viewModelScope.launch(Dispatchers.IO) {
            // The type is read when the coroutine runs. Any value other than the three listed
            // sends nothing.
            when (checkPush()) {
                ISettingsDataSource.PUSH_CONFIRM_ENTRANCE -> repository.confirmTwoFactorLogin(
                    confirm
                )
                // Enable and disable use the same call, and only the second argument differs.
                ISettingsDataSource.PUSH_CONFIRM_ENABLE -> repository.updateTwoFactorLogin(
                    confirm,
                    true
                )
                ISettingsDataSource.PUSH_CONFIRM_DISABLE -> repository.updateTwoFactorLogin(
                    confirm,
                    false
                )
            }
        }
    }
}
