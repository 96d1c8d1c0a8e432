/*
 * Robolectric tests of NotificationService.onMessageReceived: one message with notification fields
 * and one with data only. Each test checks the notification that gets posted and what the message
 * leaves in the app's settings.
 */
package com.beldaren.remonlineowner.services

import android.app.NotificationManager
import android.os.Bundle
import com.beldaren.remonlineowner.TestApp
import com.beldaren.remonlineowner.ui.MainActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {

    /**
     * A getter, so each use builds and creates a new service instance.
     */
    private val service get() = Robolectric.buildService(NotificationService::class.java).create().get()

    @Before
    fun setUp() {
        TestApp.server
    }

    @Test
    fun signedOutAPushPostsANotificationWhoseTapOpensMain() {
        // Notification keys plus an otp field, with no stored session. The tap intent must still
        // resolve to MainActivity, and the push is marked as pending in settings.
        val data = Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.body", "Confirm"); putString("otp", "999002") }
        service.onMessageReceived(RemoteMessage(data))

        val notification = shadowOf(TestApp.app.getSystemService(NotificationManager::class.java)).getNotification(0)
        assertEquals("Confirm", shadowOf(notification).contentText)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, TestApp.app.packageManager.resolveActivity(tap, 0)!!.activityInfo.name)
        assertTrue(TestApp.app.settingsDataSource.getPushNeeded())
    }

    @Test
    fun dataOnlyPushStoresTheOtpAndPostsANotification() {
        // Carries only the otp data field, yet the OTP is stored and exactly one notification is
        // posted.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("otp", "999003") }))

        assertEquals("999003", TestApp.app.settingsDataSource.getOTP())
        assertEquals(1, shadowOf(TestApp.app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }
}
