/*
 * Stand-in for the Intercom Android SDK's UserAttributes (io.intercom.android.sdk), a support-chat
 * service that cannot be had here. Only the language override this app sets.
 */
package io.intercom.android.sdk

class UserAttributes private constructor(val languageOverride: String?) {

    class Builder {
        private var languageOverride: String? = null

        fun withLanguageOverride(languageOverride: String?): Builder {
            this.languageOverride = languageOverride
            return this
        }

        fun build(): UserAttributes = UserAttributes(languageOverride)
    }
}
