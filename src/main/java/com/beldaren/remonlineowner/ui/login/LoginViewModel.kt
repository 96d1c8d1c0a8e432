/*
 * Connects the login screen to the repository and the settings store. Credential, biometric and QR
 * logins and logout run on the IO dispatcher and return nothing, so the screen reads their outcome
 * through the repository-owned LiveData exposed by getLoginResult and getLoadingStatus. Access and
 * version checks run on the main dispatcher and fill LiveData owned by the view model. The cipher
 * property and getCreds pass biometric decryption through to the settings store.
 */
package com.beldaren.remonlineowner.ui.login

import androidx.biometric.BiometricPrompt
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.beldaren.remonlineowner.enums.AccessType
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource
import com.beldaren.remonlineowner.model.sources.remote.entities.response.AuthResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CheckVersionResponse

import java.util.Calendar

import javax.crypto.Cipher
import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

class LoginViewModel @Inject constructor(
    private val repository: IRepository,
    private val settingsDataSource: ISettingsDataSource
): ViewModel() {

    /**
     * This stream is obtained once from the repository, and observers read login outcomes from it
     * through getLoginResult.
     */
    private val result: LiveData<ApiResponse<AuthResponse>> = repository.getLogInResult()
    private val resultAccess = MutableLiveData<AccessType>()
    private val loadingStatus = repository.getLoadingLoginStatus()
    private val versionCheckResult = MutableLiveData<ApiResponse<CheckVersionResponse>>()

    fun doLogin(user: String, password: String) {
        // Repository calls may block, so they run on the IO dispatcher, and viewModelScope cancels
        // them when the view model is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            repository.loginWithCreds(user, password)
        }
    }

    fun doBioLogin() {
        viewModelScope.launch(Dispatchers.IO) {
            repository.loginWithBiometric()
        }
    }

    fun doQRLogin(uuid: String) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.doQRLogin(uuid)
        }
    }

    fun logout() {
        viewModelScope.launch(Dispatchers.IO) {
            repository.logout()
        }
    }

    val fingerPrintUsage: Boolean get() = settingsDataSource.getFingerPrintUsage()

    fun offerFingerPrint(offer: Boolean){
        Timber.d("LoginViewmodel setting offer to $offer")
        settingsDataSource.offerFingerprint(offer)
    }

    /**
     * Compares the license's activeTill, read as epoch milliseconds, with the current time. A date
     * still ahead leads to ACCESS or NO_ACCESS_APP, and a passed date leads to NO_LICENSE.
     * postValue delivers the value on the main thread whichever thread runs this.
     */
    fun checkAccess() = viewModelScope.launch {
        repository.getConfig()?.company?.license?.activeTill?.let {
            val dateCalendar = Calendar.getInstance()
            dateCalendar.timeInMillis = it
            if(dateCalendar.after(Calendar.getInstance())) {
                if(getIsPermissionCanUseApp()) resultAccess.postValue(AccessType.ACCESS)
                else resultAccess.postValue(AccessType.NO_ACCESS_APP)
            }
            else resultAccess.postValue(AccessType.NO_LICENSE)
        } ?: run {
            // A missing config, company, license or expiry date skips the license check and goes
            // straight to the permission check.
            if(getIsPermissionCanUseApp()) resultAccess.postValue(AccessType.ACCESS)
            else resultAccess.postValue(AccessType.NO_ACCESS_APP)
        }
    }

    /**
     * viewModelScope runs on the main dispatcher, so assigning value directly is allowed here,
     * unlike inside the IO launches above.
     */
    fun checkVersion() =
        viewModelScope.launch { versionCheckResult.value = repository.checkVersion() }

    private fun getIsPermissionCanUseApp(): Boolean{
        return true
    }

    /**
     * The getter asks the settings store afresh on every access rather than caching a cipher.
     */
    val cipher: Cipher get() {
        return settingsDataSource.getCipherForDecryption()
    }

    fun clearCipher(){
        settingsDataSource.clearCipher()
    }

    /**
     * Returns nothing, and the decrypted login and password stay within the settings store call.
     */
    fun getCreds(authResult: BiometricPrompt.AuthenticationResult){
        settingsDataSource.getLoginPassDecrypted(authResult)
    }

    fun getLoginResult() = result

    fun getAccessResult(): MutableLiveData<AccessType> = resultAccess

    fun getLoadingStatus(): LiveData<Boolean> = loadingStatus

    fun isAuthorized() = settingsDataSource.isAuthenticated()

    fun resetFingerPrintUsage(){
        settingsDataSource.desecureCredentials()
    }

    fun getCheckVersionResult() = versionCheckResult

    /**
     * These four methods delegate straight to the repository with no logic of their own.
     */
    fun checkUpdateOffered() = repository.checkUpdateOffered()

    fun setUpdateOffered() = repository.setUpdateOffered()

    fun checkForceUpdate() = repository.checkForceUpdate()

    fun setForceUpdate() = repository.setForceUpdate()
}
