/*
 * Keeps the app's settings and session data in one private SharedPreferences file plus in-memory
 * fields, and drives a cryptography helper for biometric-protected storage of credentials. Tokens
 * and the temporary login and password live in memory. setCipher joins them into one string with
 * "...", "|||" and ",,," separators, encrypts it and stores the JSON of the result under the creds
 * key. getLoginPassDecrypted reverses this by building a decryption cipher from the saved
 * initialization vector and splitting the plaintext back into the fields. Fingerprint, offer and
 * update flags are kept in preferences, while OTP and two-factor state exist only in memory.
 */
package com.beldaren.remonlineowner.model.sources.local

import android.content.Context

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt

import com.example.biometricloginsample.CiphertextWrapper
import com.example.biometricloginsample.CryptographyManager
import com.google.gson.Gson
import com.beldaren.remonlineowner.R

import javax.crypto.Cipher
import javax.inject.Inject
import javax.inject.Singleton

import timber.log.Timber

/**
 * Смысл датасорса - все работы с настройками.
 * Вся работа со SharedPreferences - здесь. Разбираем признаки наличия данных,
 * управление флагами, вызов криптографических операций, вызов в них логики
 * взаимодействия с Fingerprint/Face.
 */

@Singleton
class SettingsDataSource @Inject constructor(
    private val cxt: Context
) : ISettingsDataSource {

    /**
     * Holds the cipher most recently built by getCipherForEncryption or getCipherForDecryption; it
     * is assigned only there.
     */
    private lateinit var cipherFinger: Cipher
    /**
     * Null means setOTP has not supplied a two-factor state; checkPush maps null, true and false
     * to three different push constants, and clearAll resets it to null.
     */
    private var enabledTwoFactor: Boolean? = null

    private val prefsName = cxt.getString(R.string.prefs_name)
    private val sharedPrefs = cxt.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    private var cryptographyManager: CryptographyManager
    private val accessTokenName = cxt.getString(R.string.prefs_acess_token)
    private val refreshTokenName = cxt.getString(R.string.prefs_refresh_token)

    /**
     * accessToken and refreshToken are refreshed from preferences by their getters and overwritten
     * by decryption; tempLogin and tempPass are set only by setTempLoginPass or decryption and are
     * stored only inside the encrypted string.
     */
    private var accessToken = ""
    private var refreshToken = ""
    private var tempLogin = ""
    private var tempPass = ""
    /**
     * clearPush empties otp, but oldOTP keeps the last value passed to setOTP.
     */
    private var otp = ""
    private var oldOTP = ""

    init {

        Timber.d("Finger! Initting settings datasource")
        cryptographyManager = CryptographyManager()
    }

    override fun getAccessToken(): String {
        // A missing key yields "", never null. The field is refreshed too, so isAuthenticated
        // reflects stored state after this call.
        accessToken = sharedPrefs.getString(accessTokenName, null) ?: ""
        return accessToken
    }

    override fun getRefreshToken(): String {
        refreshToken = sharedPrefs.getString(refreshTokenName, null) ?: ""
        return refreshToken
    }

    override fun encryptTokensPair() {
        // Passing null makes setCipher build a fresh encryption cipher instead of using one
        // unlocked by a biometric prompt.
        setCipher(null)
    }

    private fun clearTokensPair() {
        sharedPrefs.edit().remove(accessTokenName)
            .remove(refreshTokenName)
            .apply()
    }

    override fun setTempLoginPass(login: String, pass: String) {
        tempLogin = login
        tempPass = pass
    }

    override fun getTempLoginPass(): Pair<String, String> =
        Pair(tempLogin, tempPass)

    override fun setTokensPair(access: String, refresh: String) {
        this.accessToken = access
        this.refreshToken = refresh
        // In-memory fields are set before the asynchronous apply, so reads through this object see
        // the new tokens at once.
        sharedPrefs.edit().putString(accessTokenName, access).putString(
            refreshTokenName, refresh
        ).apply()
    }

    //Расшифровываем сохранённые данные вида access...refresh[|||login,,,pass]
    override fun getLoginPassDecrypted(authResult: BiometricPrompt.AuthenticationResult) {
        // Reads the JSON saved by setCipher; getCipherForDecryption parses the same JSON again to
        // get the initialization vector.
        val encryptedDataFromJson = Gson().fromJson<CiphertextWrapper>(
            sharedPrefs.getString(
                cxt.getString(R.string.prefs_creds), ""
            ), CiphertextWrapper::class.java
        )
        val result = cryptographyManager.decryptData(
            encryptedDataFromJson.ciphertext,
            getCipherForDecryption()
        )
        // Each split uses the first occurrence of a separator. Example: "A...R|||user,,,pw" gives
        // accessToken "A", refreshToken "R", tempLogin "user", tempPass "pw".
        if (result.contains("|||")) {
            accessToken = result.substring(0, result.indexOf("..."))
            refreshToken = result.substring(result.indexOf("...") + 3, result.indexOf("|||"))
            tempLogin = result.substring(result.indexOf("|||") + 3, result.indexOf(",,,"))
            tempPass = result.substring(result.indexOf(",,,") + 3)

        } else {
            // Tokens-only form, e.g. "A...R"; tempLogin and tempPass keep their previous values.
            accessToken = result.substring(0, result.indexOf("..."))
            refreshToken = result.substring(result.indexOf("...") + 3)
        }
    }

    override fun getLoginPassDecryptedTest(): Pair<String, String> {
        cryptographyManager.switchBioAuth()
        val encryptedDataFromJson = Gson().fromJson<CiphertextWrapper>(
            sharedPrefs.getString(
                cxt.getString(R.string.prefs_creds), ""
            ), CiphertextWrapper::class.java
        )
        val result = cryptographyManager.decryptData(
            encryptedDataFromJson.ciphertext,
            getCipherForDecryption()
        )
        // Splits only at the first "...", so if login data was stored, the second value also
        // carries the "|||login,,,pass" tail.
        val parentToken = result.substring(0, result.indexOf("..."))
        val childToken = result.substring(result.indexOf("...") + 3)
        return Pair(parentToken, childToken)
    }

    override fun getCipherForEncryption(): Cipher {
        val cryptoSecretKeyName = cxt.getString(R.string.login_bio_secret_key_name)
        // The key name comes from resources, so encryption and decryption address the same
        // keystore entry.
        cipherFinger =
            cryptographyManager.getInitializedCipherForEncryption(cryptoSecretKeyName)
        return cipherFinger
    }

    override fun getCipherForDecryption(): Cipher {
        val cryptoSecretKeyName = cxt.getString(R.string.login_bio_secret_key_name)
        val encryptedDataFromJson = Gson().fromJson<CiphertextWrapper>(
            sharedPrefs.getString(cxt.getString(R.string.prefs_creds), ""),
            CiphertextWrapper::class.java
        )
        // The initialization vector saved with the ciphertext is passed in, so this cipher pairs
        // with the one setCipher encrypted with.
        cipherFinger =
            cryptographyManager.getInitializedCipherForDecryption(
                cryptoSecretKeyName,
                encryptedDataFromJson.initializationVector
            )
        return cipherFinger
    }

    //Используем здесь те данные, что в tempLoginPass!
    override fun setCipher(authResult: BiometricPrompt.AuthenticationResult?) {
        // A cipher from an authenticated crypto object is preferred; without one, a new encryption
        // cipher is created.
        val cipher: Cipher =
            authResult?.cryptoObject?.cipher ?: getCipherForEncryption()

        // Login data is appended only when tempLogin is non-empty, even if tempPass is empty.
        // Example: tokens "A", "R" and login "user", "pw" give "A...R|||user,,,pw"; with no login,
        // "A...R".
        val plaintext =
            if (tempLogin.isNotEmpty()) accessToken + "..." + refreshToken + "|||" + tempLogin +
                    ",,," + tempPass else accessToken + "..." + refreshToken

        val loginPassEncrypted = Gson().toJson(
            cryptographyManager.encryptData(
                plaintext,
                cipher
            )
        )

        loginPassEncrypted?.let {
            // commit writes synchronously, so the encrypted data is on disk before
            // secureCredentials runs.
            sharedPrefs.edit().putString(cxt.getString(R.string.prefs_creds), it).commit()
            secureCredentials()
        }
    }

    override fun desecureCredentials() {
        // Turns fingerprint use off and resets the offer state to FINGERPRINT_NOT_ASKED, so
        // doOfferFingerprint reports it again.
        sharedPrefs.edit().putBoolean(
            cxt.resources.getString(R.string.prefs_fingerprint), false
        ).commit()
        sharedPrefs.edit().putInt(
            cxt.resources.getString(R.string.prefs_offer_fingerprint),
            ISettingsDataSource.FINGERPRINT_NOT_ASKED
        ).commit()
        Timber.d("Finger! Reset fingerprint offer dialog")


    }

    override fun secureCredentials() {
        Timber.e("Creds secured ...")
    }

    override fun setDeviceToken(token: String) {
        sharedPrefs.edit().putString(cxt.getString(R.string.prefs_device_token), token).apply()
    }

    override fun getDeviceToken() =
        sharedPrefs.getString(
            cxt.getString(R.string.prefs_device_token), ""
        )!!

    override fun checkPush(): Int {
        // Three outcomes: null gives PUSH_CONFIRM_ENTRANCE, true gives PUSH_CONFIRM_ENABLE, false
        // gives PUSH_CONFIRM_DISABLE.
        if (enabledTwoFactor == null) return ISettingsDataSource.PUSH_CONFIRM_ENTRANCE
        else return if (enabledTwoFactor == true) {
            ISettingsDataSource.PUSH_CONFIRM_ENABLE
        } else {
            ISettingsDataSource.PUSH_CONFIRM_DISABLE
        }

    }

    override fun setOTP(otp: String, enabled: Boolean?) {
        // Both fields take the same value here; only otp is later cleared by clearPush.
        this.otp = otp
        oldOTP = otp
        this.enabledTwoFactor = enabled
    }

    override fun getOldOTP() = oldOTP

    override fun getOTP() = otp

    /**
     * Compares the in-memory token, which is filled only by getAccessToken, setTokensPair or
     * decryption, and logs the result as a side effect.
     */
    override fun isAuthenticated() = accessToken != "".also { Timber.e("IS AUTH : ${accessToken.isNotEmpty()}") }

    override fun offerFingerprint(offer: Boolean) {
        val value =
            if (offer) ISettingsDataSource.FINGERPRINT_OFFER else ISettingsDataSource.FINGERPRINT_NOT_OFFER
        Timber.d("Setting offerFingerPrint to: $offer")
        Timber.d("Finger! Putting $value at datasource")
        sharedPrefs.edit()
            .putInt(cxt.getString(R.string.prefs_offer_fingerprint), value)
            .commit()
    }

    override fun setFingerprintAuth(finger: Boolean) {
        Timber.e("Bioauth set to $finger")
        sharedPrefs.edit()
            .putBoolean(cxt.getString(R.string.prefs_fingerprint), finger)
            .commit()
    }

    override fun getFingerPrintUsage() =
        sharedPrefs.getBoolean(cxt.getString(R.string.prefs_fingerprint), false)


    /**
     * Returns FINGERPRINT_NOT_ASKED when nothing has been stored yet or after desecureCredentials
     * or clearAll.
     */
    override fun doOfferFingerprint(): Int {
        val value = sharedPrefs.getInt(
            cxt.getString(R.string.prefs_offer_fingerprint),
            ISettingsDataSource.FINGERPRINT_NOT_ASKED
        )
        return value.also {
            Timber.d("Finger! Returning $value from datasource ")
        }
    }

    override fun getPushNeeded(): Boolean {
        // Stays true until clearPush or clearAll empties otp.
        return otp.isNotEmpty()
    }

    override fun clearPush() {
        otp = ""
    }

    override fun checkUpdateOffered(): Boolean {
        // Both update flags use literal keys and default to false until their setters run.
        return sharedPrefs.getBoolean("1.8.2", false)
    }

    override fun setUpdateOffered() {
        sharedPrefs.edit().putBoolean("1.8.2", true).apply()
    }
    override fun checkForceUpdate(): Boolean {
        return sharedPrefs.getBoolean("1.8.2_force", false)
    }

    override fun setForceUpdate() {
        sharedPrefs.edit().putBoolean("1.8.2_force", true).apply()
    }
    override fun clearAll() {
        // Read before removal so it can be written back; both edits are applied in order, so the
        // later put survives.
        val deviceToken = getDeviceToken()
        sharedPrefs.edit()
            .remove(cxt.getString(R.string.prefs_fingerprint))
            .remove(cxt.getString(R.string.prefs_acess_token))
            .remove(cxt.getString(R.string.prefs_refresh_token))
            .remove(cxt.getString(R.string.prefs_creds))
            .remove(cxt.getString(R.string.prefs_device_token))
            .remove(cxt.getString(R.string.prefs_is_authorized))
            .remove(cxt.getString(R.string.prefs_offer_fingerprint))
            .apply()

        setDeviceToken(deviceToken)
        val cryptoSecretKeyName = cxt.getString(R.string.login_bio_secret_key_name)
        // Removes the keystore entry under that name as well as the stored preference values.
        cryptographyManager.clearKeystore(cryptoSecretKeyName)
        // oldOTP is not reset here.
        accessToken = ""
        refreshToken = ""
        tempLogin = ""
        tempPass = ""
        otp = ""
        enabledTwoFactor = null
    }

    override fun clearCipher() {
        val cryptoSecretKeyName = cxt.getString(R.string.login_bio_secret_key_name)
        // Clears only the keystore entry; the stored creds JSON in preferences remains.
        cryptographyManager.clearKeystore(cryptoSecretKeyName)
    }

    /**
     * Any status other than BIOMETRIC_SUCCESS, such as missing hardware or nothing enrolled, gives
     * false.
     */
    override fun canBiometrics(): Boolean {

        // Only strong biometrics count.
        return BiometricManager.from(cxt).canAuthenticate(Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
    }

    override fun getUserId(): String {
        // The non-null default makes the !! hold when the key is absent.
        return sharedPrefs.getString("user_id_pref", "")!!
    }

    override fun setUserId(userId: String) {
        sharedPrefs.edit().putString("user_id_pref", userId).commit()
    }

    override fun getLang(): String {
        // Falls back to "ru" when no locale has been stored.
        return sharedPrefs.getString("rem_locale", "ru") ?: "ru"
    }

}
