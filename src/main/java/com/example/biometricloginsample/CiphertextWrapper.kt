package com.example.biometricloginsample

/**
 * The encrypted credentials and the GCM IV they need for decryption. SettingsDataSource stores it
 * as JSON (Gson) under prefs_creds.
 */
class CiphertextWrapper(val ciphertext: ByteArray, val initializationVector: ByteArray)
