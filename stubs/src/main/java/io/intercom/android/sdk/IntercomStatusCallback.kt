/*
 * Stand-in for the Intercom Android SDK's IntercomStatusCallback and IntercomError
 * (io.intercom.android.sdk), a support-chat service that cannot be had here.
 */
package io.intercom.android.sdk

interface IntercomStatusCallback {
    fun onSuccess()
    fun onFailure(intercomError: IntercomError)
}

class IntercomError(val errorMessage: String)
