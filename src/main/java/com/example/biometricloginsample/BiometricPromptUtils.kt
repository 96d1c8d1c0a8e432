/*
 * Builds the two pieces a biometric sign-in needs: a BiometricPrompt tied to the activity, whose
 * callback passes only a successful result on to the caller, and a PromptInfo limited to strong
 * biometrics. A prompt built here shows nothing until authenticate is called on it with such a
 * PromptInfo.
 */
package com.example.biometricloginsample

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.beldaren.remonlineowner.R
import timber.log.Timber

object BiometricPromptUtils {

    /**
     * Only a successful authentication reaches processSuccess. Errors, cancels and rejected
     * attempts are only logged.
     */
    fun createBiometricPrompt(
        activity: AppCompatActivity,
        processSuccess: (BiometricPrompt.AuthenticationResult) -> Unit
    ): BiometricPrompt {
        // The main executor runs the callbacks on the UI thread, so processSuccess may touch views
        // directly.
        val executor = ContextCompat.getMainExecutor(activity)

        val callback = object : BiometricPrompt.AuthenticationCallback() {

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // User cancels and presses of the negative button arrive here as error codes too,
                // so they end in this log line and never reach processSuccess.
                Timber.d("Biometric error $errorCode: $errString")
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                // A biometric that was read but not recognised; the prompt stays open for another
                // try, so nothing is reported to the caller.
                Timber.d("Biometric rejected")
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                processSuccess(result)
            }
        }
        return BiometricPrompt(activity, executor, callback)
    }

    /**
     * Strong biometrics only, so the prompt needs a negative button.
     */
    fun createPromptInfo(activity: AppCompatActivity): BiometricPrompt.PromptInfo =
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.prompt_info_title))
            .setNegativeButtonText(activity.getString(R.string.button_cancel))
            .setAllowedAuthenticators(BIOMETRIC_STRONG)
            .setConfirmationRequired(false)
            .build()
}
