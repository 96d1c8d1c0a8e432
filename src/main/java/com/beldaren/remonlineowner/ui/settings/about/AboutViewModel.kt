/*
 * Connects the about screen to the repository and the settings data source for push confirmations.
 * setOTP stores the code and the enable flag. getPushNeeded and checkPush report whether a push is
 * pending and what type it is. sendPushResult sends the user's answer to the repository on the IO
 * dispatcher.
 */
package com.beldaren.remonlineowner.ui.settings.about

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AboutViewModel @Inject constructor(private val repository: IRepository,
                                         private val settingsDataSource: ISettingsDataSource): ViewModel() {

    /**
     * The activity shows an error snackbar whenever this LiveData emits true.
     */
    fun getPushListener(): LiveData<Boolean> {
        return repository.getPushListener()
    }

    fun checkPush() = settingsDataSource.checkPush()

    fun getPushNeeded() = settingsDataSource.getPushNeeded()

    fun setOTP(otp: String, isEnabled: Boolean?) =
            settingsDataSource.setOTP(otp, isEnabled)

    fun clearPush() = settingsDataSource.clearPush()

    fun sendPushResult(result: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // в зависимости от того, какой интент пуша пришел, обновляем разные настройки
            when (checkPush()) {
                ISettingsDataSource.PUSH_CONFIRM_ENTRANCE -> {
                    repository.confirmTwoFactorLogin(result)
                }
                // включение 2FP
                ISettingsDataSource.PUSH_CONFIRM_ENABLE -> {
                    // The first argument is the user's answer and the second tells whether the
                    // push enables or disables the setting.
                    repository.updateTwoFactorLogin(result, true)
                }
                // выключение 2FP
                ISettingsDataSource.PUSH_CONFIRM_DISABLE -> {
                    repository.updateTwoFactorLogin(result, false)
                }
            }
        }
    }
}
