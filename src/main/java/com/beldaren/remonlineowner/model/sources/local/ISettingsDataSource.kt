/*
 * Declares the settings contract for auth tokens, user and device ids, and biometric login. Under
 * biometric login, credentials are encrypted and decrypted with a Cipher tied to a
 * BiometricPrompt.AuthenticationResult. The contract also covers fingerprint-offer state, update
 * prompts, language, temporary login and password, push confirmation and OTP values.
 */
package com.beldaren.remonlineowner.model.sources.local

import androidx.biometric.BiometricPrompt

import javax.crypto.Cipher

interface ISettingsDataSource {

    /**
     * Plain Int codes. The fingerprint and push groups reuse 0, 1 and -1 with different meanings,
     * so a value is only meaningful within its own group. PUSH_NOT_NEEDED adds -2.
     */
    companion object {
        val FINGERPRINT_NOT_ASKED = 0
        val FINGERPRINT_OFFER = 1
        val FINGERPRINT_NOT_OFFER = -1
        val PUSH_CONFIRM_ENTRANCE = 0
        val PUSH_CONFIRM_ENABLE = 1
        val PUSH_CONFIRM_DISABLE = -1
        val PUSH_NOT_NEEDED = -2
    }

    fun isAuthenticated(): Boolean

    fun clearAll()

    fun setTokensPair(access: String, refresh: String)

    fun getAccessToken(): String

    fun getRefreshToken(): String

    fun setUserId(userId: String)

    fun getUserId(): String

    fun setDeviceToken(token: String)

    fun getDeviceToken(): String

    fun encryptTokensPair()

    fun getLoginPassDecrypted(authResult: BiometricPrompt.AuthenticationResult)

    fun canBiometrics(): Boolean

    fun getFingerPrintUsage(): Boolean

    fun setFingerprintAuth(finger: Boolean)

    fun offerFingerprint(offer: Boolean)

    fun doOfferFingerprint(): Int

    fun checkForceUpdate(): Boolean

    fun setForceUpdate()

    fun checkUpdateOffered(): Boolean

    fun setUpdateOffered()

    fun getLang(): String

    fun setCipher(authResult: BiometricPrompt.AuthenticationResult?)

    /**
     * Separate decrypt and encrypt Ciphers come from the same contract as setCipher and
     * clearCipher, which govern the cipher state between biometric prompts.
     */
    fun getCipherForDecryption(): Cipher

    fun getCipherForEncryption(): Cipher

    fun clearCipher()

    fun setTempLoginPass(login: String, pass: String)

    fun getTempLoginPass(): Pair<String, String>

    fun secureCredentials()

    fun desecureCredentials()

    fun checkPush(): Int

    fun clearPush()

    fun getLoginPassDecryptedTest(): Pair<String, String>

    fun getOTP(): String

    fun setOTP(otp: String, enabled: Boolean?)

    fun getOldOTP(): String

    fun getPushNeeded(): Boolean

}
