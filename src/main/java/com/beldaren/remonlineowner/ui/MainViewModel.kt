/*
 * Backs the main screen by forwarding push, fingerprint, cipher, one-time-password and
 * update-offer queries to the settings data source or the repository. Two calls start coroutines.
 * sendPushResult sends the user's answer to a two-factor push on the IO dispatcher. checkVersion
 * fetches the version check and stores it in a live data field that getCheckVersionResult exposes.
 */
package com.beldaren.remonlineowner.ui

import androidx.biometric.BiometricPrompt
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CheckVersionResponse

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

class MainViewModel @Inject constructor(
        private val repository: IRepository,
        private val settingsDataSource: ISettingsDataSource
): ViewModel() {

    /**
     * Written only by checkVersion, so it stays empty until the first check finishes.
     */
    private val versionCheckResult = MutableLiveData<ApiResponse<CheckVersionResponse>>()

    fun getPushListener(): LiveData<Boolean> {
        return repository.getPushListener()
    }

    fun getAuthListener(): LiveData<Boolean> {
        return repository.getAuthListener()
    }

    /**
     * The returned code picks which repository call sendPushResult makes.
     */
    fun checkPush(): Int {
        return settingsDataSource.checkPush()
    }

    /**
     * Read from the data source on every access, not cached.
     */
    val pushNeeded: Boolean get() {
        return settingsDataSource.getPushNeeded()
    }

    /**
     * Yields true for FINGERPRINT_OFFER and FINGERPRINT_NOT_ASKED and false for any other value.
     * Each log line queries the data source a second time rather than reusing the stored value.
     */
    fun checkFingerprint(): Boolean {
        val doOfferFingerprint = settingsDataSource.doOfferFingerprint()
        return if (doOfferFingerprint == ISettingsDataSource.FINGERPRINT_OFFER) {
            Timber.d("Offer bio ${settingsDataSource.doOfferFingerprint()}")
            true
        } else if (doOfferFingerprint == ISettingsDataSource.FINGERPRINT_NOT_ASKED) {
            Timber.d("Offer bio ${settingsDataSource.doOfferFingerprint()}")
            true
        } else {
            Timber.d("Offer bio ${settingsDataSource.doOfferFingerprint()}")
            false
        }
    }

    fun setFingerprintAuth(fingerprint: Boolean) {
        settingsDataSource.setFingerprintAuth(fingerprint)
    }

    fun offerFingerPrint(offer: Boolean) {
        Timber.d("MainViewModel setting offer to $offer")
        settingsDataSource.offerFingerprint(offer)
    }

    fun clearPush() = settingsDataSource.clearPush()

    fun sendPushResult(result: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // The push kind is read inside the coroutine, when it runs. A code matching none of
            // the three constants sends nothing. Enable and disable both call updateTwoFactorLogin
            // and differ only in the second flag.
            when (checkPush()) {
                ISettingsDataSource.PUSH_CONFIRM_ENTRANCE -> repository.confirmTwoFactorLogin(result)
                ISettingsDataSource.PUSH_CONFIRM_ENABLE -> repository.updateTwoFactorLogin(result, true)
                ISettingsDataSource.PUSH_CONFIRM_DISABLE -> repository.updateTwoFactorLogin(result, false)
            }
        }
    }

    fun getCipher() = settingsDataSource.getCipherForEncryption()

    fun setCipher(authResult: BiometricPrompt.AuthenticationResult) = settingsDataSource.setCipher(authResult)

    fun setOTP(otp: String, isEnabled: Boolean?) = settingsDataSource.setOTP(otp, isEnabled)

    fun isAuthenticated() = settingsDataSource.isAuthenticated()

    fun canBiometrics() = settingsDataSource.canBiometrics()

    fun clearCipher() = settingsDataSource.clearCipher()

    fun getOldOTP(): String = settingsDataSource.getOldOTP()

    fun checkVersion() = viewModelScope.launch {
        // viewModelScope runs on the main dispatcher, which is why value can be set directly
        // instead of through postValue.
        versionCheckResult.value = repository.checkVersion()
    }

    fun getCheckVersionResult(): MutableLiveData<ApiResponse<CheckVersionResponse>> {
        return versionCheckResult
    }

    fun checkUpdateOffered(): Boolean = repository.checkUpdateOffered()

    fun setUpdateOffered() = repository.setUpdateOffered()

    fun checkForceUpdate(): Boolean = repository.checkForceUpdate()

    fun setForceUpdate() = repository.setForceUpdate()
}
