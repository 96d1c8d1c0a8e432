/*
 * Connects an employees-settings screen to the repository and the settings data source for
 * two-factor confirmation by push. Most methods pass calls straight through. sendPushResult reads
 * which kind of push is pending from the data source. It then forwards the user's answer to the
 * matching repository call on an IO coroutine that lasts only as long as the ViewModel.
 */
package com.beldaren.remonlineowner.ui.settings.employees

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EmployeesSettingsViewModel @Inject constructor(
    private val repository: IRepository,
    private val settingsDataSource: ISettingsDataSource
) : ViewModel() {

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

    fun sendPushResult(result: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // The pending kind is read inside the coroutine, on the IO dispatcher. Any code other
            // than the three constants matches no branch, so the result is dropped without a call.
            when (checkPush()) {
                ISettingsDataSource.PUSH_CONFIRM_ENTRANCE -> repository.confirmTwoFactorLogin(
                    result
                )
                // Enable and disable share one repository method, and its second argument carries
                // the state the user asked for.
                ISettingsDataSource.PUSH_CONFIRM_ENABLE -> repository.updateTwoFactorLogin(
                    result,
                    true
                )
                ISettingsDataSource.PUSH_CONFIRM_DISABLE -> repository.updateTwoFactorLogin(
                    result,
                    false
                )
            }
        }
    }
}
