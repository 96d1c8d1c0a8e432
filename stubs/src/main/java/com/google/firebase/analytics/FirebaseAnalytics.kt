/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics), an analytics service that cannot
 * be had here in the form the app imports. logEvent records each event in memory, in order.
 */
package com.google.firebase.analytics

import android.os.Bundle

class FirebaseAnalytics internal constructor() {

    /** The logged events, oldest first: name and parameters. */
    val loggedEvents: MutableList<Pair<String, Bundle?>> = mutableListOf()

    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(Pair(name, params))
    }

    object Event {
        const val LOGIN = "login"
    }

    companion object {
        internal val instance = FirebaseAnalytics()
    }
}
