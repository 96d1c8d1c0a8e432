/*
 * Backs the language screen with one extra method, getLang, which reads the stored language code
 * from the settings data source. Beside it sit the push and two-factor pass-throughs that the
 * employees settings model also carries. sendPushResult picks the repository call from the pending
 * push kind on an IO coroutine scoped to this ViewModel.
 */
package com.beldaren.remonlineowner.ui.settings.language

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LanguageViewModel @Inject constructor(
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
            // A login confirmation goes to confirmTwoFactorLogin. An enable or disable request
            // goes to updateTwoFactorLogin with true or false. Any other code matches nothing, and
            // the answer is dropped.
            when (checkPush()) {
                ISettingsDataSource.PUSH_CONFIRM_ENTRANCE -> repository.confirmTwoFactorLogin(
                    result
                )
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

    /**
     * LanguageActivity calls this only in onCreate to tick the matching button. Any code other
     * than en, es or pl is shown as English.
     */
    fun getLang(): String {
        return settingsDataSource.getLang()
    }
}
