/*
 * Gives the settings screen the user name, language, phone mask and biometric cipher operations,
 * mostly by passing calls straight to the settings data source or the repository. Logout runs on
 * the IO dispatcher in the view model's scope, and filter state is reset only after the
 * repository's logout call returns.
 */
package com.beldaren.remonlineowner.ui.settings

import androidx.biometric.BiometricPrompt
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.SettingsDataSource
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase
import javax.crypto.Cipher
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsViewModel @Inject constructor(
        private val settingsDataSource: SettingsDataSource,
        private val repository: IRepository,
        private val filterUseCase: FilterUseCase): ViewModel() {

    /**
     * JvmName makes the Java getter getloadingStatus; the LiveData is taken from the repository
     * once, when the view model is built.
     */
    @get:JvmName("getloadingStatus")
    val loadingStatus: LiveData<Boolean> = repository.getLoadingLogoutStatus()

    fun getUserName(): String? = repository.getConfig()?.user?.name

    fun getCipher(): Cipher = settingsDataSource.getCipherForEncryption()

    fun setCipher(authResult: BiometricPrompt.AuthenticationResult) =
            settingsDataSource.setCipher(authResult)

    fun offerFingerPrint(offer: Boolean) = settingsDataSource.offerFingerprint(offer)

    fun desecureCreds() = settingsDataSource.desecureCredentials()

    fun logout() {
        // The IO dispatcher keeps the repository logout off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            repository.logout()
            // сброс состояния фильтров
            filterUseCase.resetFilters()
        }
    }

    fun canBiometrics() = settingsDataSource.canBiometrics()

    fun clearCipher() {
        settingsDataSource.clearCipher()
    }

    // возвращает установленный в настройках язык
    fun getLang() = settingsDataSource.getLang()

    fun getConfig(): Config? = repository.getConfig()

    // возвращает маску для ввода тел. номера
    fun getPhoneMask(): String {
        // Each "x" in the company mask becomes "#", so "+7 (xxx)" turns into "+7 (###)"; a missing
        // config, company or mask gives an empty string.
        return getConfig()?.company?.phoneMask?.replace("x", "#") ?: ""
    }
}
