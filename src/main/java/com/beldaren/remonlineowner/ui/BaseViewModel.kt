/*
 * Forwards shared view-model calls to two collaborators: the auth listener and force-update flag
 * go to the repository, and cipher and fingerprint settings go to the settings data source. It
 * keeps no state of its own.
 */
package com.beldaren.remonlineowner.ui

import androidx.biometric.BiometricPrompt
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.beldaren.remonlineowner.model.repositories.Repository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource

import javax.inject.Inject

open class BaseViewModel @Inject constructor(
        private val repository: Repository,
        private val settingsDataSource: ISettingsDataSource
): ViewModel() {

    /**
     * Hands back the repository's mutable live data, so callers can post to it as well as observe
     * it.
     */
    fun getAuthListener(): MutableLiveData<Boolean> {
        return repository.getAuthListener()
    }

    fun resetAuthListener() {
        repository.resetAuthListener()
    }

    fun setForceUpdate() = repository.setForceUpdate()

    fun getCipher() = settingsDataSource.getCipherForEncryption()

    fun setCipher(authResult: BiometricPrompt.AuthenticationResult) = settingsDataSource.setCipher(authResult)

    fun setFingerprintAuth(fingerprint: Boolean) = settingsDataSource.setFingerprintAuth(fingerprint)

    fun clearCipher() = settingsDataSource.clearCipher()
}
