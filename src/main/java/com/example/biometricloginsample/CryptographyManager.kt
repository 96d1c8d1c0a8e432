package com.example.biometricloginsample

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM/NoPadding with a key kept in the Android Keystore under the given name. The key is
 * time-bound to a strong biometric authentication: a cipher can be initialised for a while after a
 * successful prompt, with or without a CryptoObject. Before that, init throws
 * UserNotAuthenticatedException, which the callers catch.
 */
class CryptographyManager {

    private val keySize = 256
    private val androidKeystore = "AndroidKeyStore"
    private val encryptionBlockMode = KeyProperties.BLOCK_MODE_GCM
    private val encryptionPadding = KeyProperties.ENCRYPTION_PADDING_NONE
    private val encryptionAlgorithm = KeyProperties.KEY_ALGORITHM_AES
    private val authValiditySeconds = 30
    private var bioAuthRequired = true

    fun getInitializedCipherForEncryption(keyName: String): Cipher {
        val cipher = getCipher()
        val secretKey = getOrCreateSecretKey(keyName)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        return cipher
    }

    fun getInitializedCipherForDecryption(keyName: String, initializationVector: ByteArray): Cipher {
        val cipher = getCipher()
        val secretKey = getOrCreateSecretKey(keyName)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, initializationVector))
        return cipher
    }

    fun encryptData(plaintext: String, cipher: Cipher): CiphertextWrapper {
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return CiphertextWrapper(ciphertext, cipher.iv)
    }

    fun decryptData(ciphertext: ByteArray, cipher: Cipher): String {
        val plaintext = cipher.doFinal(ciphertext)
        return String(plaintext, Charsets.UTF_8)
    }

    fun clearKeystore(keyName: String) {
        val keyStore = KeyStore.getInstance(androidKeystore)
        keyStore.load(null)
        keyStore.deleteEntry(keyName)
    }

    /**
     * Toggles whether a key created from now on requires the user's authentication. An existing
     * key keeps the setting it was created with.
     */
    fun switchBioAuth() {
        bioAuthRequired = !bioAuthRequired
    }

    private fun getCipher(): Cipher {
        val transformation = "$encryptionAlgorithm/$encryptionBlockMode/$encryptionPadding"
        return Cipher.getInstance(transformation)
    }

    private fun getOrCreateSecretKey(keyName: String): SecretKey {
        // The key is reused when it already exists under this name.
        val keyStore = KeyStore.getInstance(androidKeystore)
        keyStore.load(null)
        keyStore.getKey(keyName, null)?.let { return it as SecretKey }

        val paramsBuilder = KeyGenParameterSpec.Builder(
            keyName,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
        paramsBuilder.apply {
            setBlockModes(encryptionBlockMode)
            setEncryptionPaddings(encryptionPadding)
            setKeySize(keySize)
            setUserAuthenticationRequired(bioAuthRequired)
            if (bioAuthRequired) {
                @Suppress("DEPRECATION")
                setUserAuthenticationValidityDurationSeconds(authValiditySeconds)
            }
        }

        val keyGenerator = KeyGenerator.getInstance(encryptionAlgorithm, androidKeystore)
        keyGenerator.init(paramsBuilder.build())
        return keyGenerator.generateKey()
    }
}
