/*
 * Stand-in for the Firebase Analytics KTX extension (com.google.firebase.analytics.ktx), an
 * analytics service that cannot be had here. Firebase itself is the real firebase-common object.
 */
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

/** The one FirebaseAnalytics instance of the process. */
val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.instance
