/*
 * Stand-in for the Intercom Android SDK's Registration (io.intercom.android.sdk.identity), a
 * support-chat service that cannot be had here. Holds the user id and attributes of a login.
 */
package io.intercom.android.sdk.identity

import io.intercom.android.sdk.UserAttributes

class Registration private constructor() {

    var userId: String? = null
        private set

    var userAttributes: UserAttributes? = null
        private set

    fun withUserId(userId: String): Registration {
        this.userId = userId
        return this
    }

    fun withUserAttributes(userAttributes: UserAttributes): Registration {
        this.userAttributes = userAttributes
        return this
    }

    companion object {
        @JvmStatic
        fun create(): Registration = Registration()
    }
}
