/*
 * Stand-in for the Intercom Android SDK (io.intercom.android.sdk), a support-chat service that
 * cannot be had here. Only the members this app calls: it keeps the registered user and the user
 * attributes, records the screens asked for (messenger, composer) and answers callbacks with
 * success. client() before initialize throws IllegalStateException, as the SDK does.
 */
package io.intercom.android.sdk

import android.app.Application
import io.intercom.android.sdk.identity.Registration

class Intercom private constructor() {

    /** The user of the last loginIdentifiedUser; null before it. */
    var registration: Registration? = null
        private set

    /** The attributes of the registration, replaced by updateUser. */
    var userAttributes: UserAttributes? = null
        private set

    /** The screens displayed, in order: "messenger" or "message_composer". */
    val displayedScreens: MutableList<String> = mutableListOf()

    fun loginIdentifiedUser(registration: Registration) {
        this.registration = registration
        userAttributes = registration.userAttributes
    }

    fun updateUser(userAttributes: UserAttributes, intercomStatusCallback: IntercomStatusCallback) {
        this.userAttributes = userAttributes
        intercomStatusCallback.onSuccess()
    }

    fun displayMessenger() {
        displayedScreens.add("messenger")
    }

    fun displayMessageComposer() {
        displayedScreens.add("message_composer")
    }

    companion object {
        private var instance: Intercom? = null

        @JvmStatic
        fun initialize(application: Application, apiKey: String, appId: String) {
            instance = Intercom()
        }

        @JvmStatic
        fun client(): Intercom = instance
            ?: throw IllegalStateException("Please call Intercom.initialize() before requesting the client.")
    }
}
