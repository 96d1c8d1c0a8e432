/*
 * Handles incoming Firebase push messages and new device tokens. Every message first stores its
 * one-time password and optional enabled flag in the settings data source. Then, if the user is
 * signed in, a broadcast limited to this app goes to running screens; otherwise a high-priority
 * system notification is posted. The settings data source is taken from the application in
 * onCreate, which the service lifecycle runs before any message or token callback.
 */
package com.beldaren.remonlineowner.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.RemOnlineDirectorApplication
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource

import timber.log.Timber

class NotificationService : FirebaseMessagingService() {

    /**
     * Set in onCreate and read by both the message and the token handling.
     */
    private lateinit var settingsDataSource: ISettingsDataSource

    override fun onCreate() {
        super.onCreate()
        settingsDataSource =
            (applicationContext as RemOnlineDirectorApplication).settingsDataSource
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d("PUSH: Message: ${remoteMessage.data}")
        sendNotification(remoteMessage)
    }

    private fun sendNotification(remoteMessage: RemoteMessage) {
        // A data-only message has no notification payload, and its notification gets no text.
        val message = remoteMessage.notification?.body
        val remoteNotification = remoteMessage.notification
        Timber.d("PUSH: Message string: ${remoteNotification?.icon}")
        val intent = Intent()
        // When is_enabled is present, toBoolean gives true only for "true" in any letter case, so
        // "1" or "yes" store false; when the key is absent, null is passed instead. Both branches
        // read otp with !!, so a message without an otp entry throws here.
        if (remoteMessage.data.containsKey("is_enabled")) {
            settingsDataSource.setOTP(
                remoteMessage.data["otp"]!!,
                remoteMessage.data["is_enabled"].toBoolean()
            )
        } else {
            settingsDataSource.setOTP(remoteMessage.data["otp"]!!, null)
        }
        // setPackage limits the broadcast to receivers inside this app.
        intent.action = "com.beldaren.PUSH_ACTION"
        intent.setPackage(packageName)
        // Signed-in users get the in-app broadcast and others get a notification, never both.
        if (settingsDataSource.isAuthenticated()) {
            sendBroadcast(intent)
        } else {
            Timber.d("PUSH: params: ${intent.getStringExtra(getString(R.string.push_otp_key))} ${
                intent.getBooleanExtra(
                    getString(R.string.push_is_enabled_key),
                    false
                )
            }")
            val pendingDataIntent =
                PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // Channels exist only from API 26 on. Creating a channel whose id is already
            // registered keeps its existing importance, so repeating this on every message is
            // harmless.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val notificationChannel =
                    NotificationChannel(
                        getString(R.string.default_notification_channel_id),
                        "RemPUSHChannel",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                notificationChannel.description = "Description"
                notificationManager.createNotificationChannel(notificationChannel)
            }
            val builder =
                NotificationCompat.Builder(
                    this,
                    getString(R.string.default_notification_channel_id)
                )
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setContentIntent(pendingDataIntent)
                    .setSmallIcon(R.drawable.ic_logo_small)
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            resources, R.drawable.ic_logo_small
                        )
                    )
                    .setChannelId(getString(R.string.default_notification_channel_id))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)

            val notification: Notification = builder.build()
            // Assignment replaces, rather than adds to, the flags the builder set, so the posted
            // notification carries exactly no-clear and auto-cancel.
            notification.flags = Notification.FLAG_NO_CLEAR or Notification.FLAG_AUTO_CANCEL
            // The fixed id 0 makes each new push replace the previous notification instead of
            // stacking beside it.
            notificationManager.notify(0, notification)
        }
    }

    /**
     * The token is only stored here; nothing in this class sends it anywhere.
     */
    override fun onNewToken(token: String) {
        settingsDataSource.setDeviceToken(token)
    }
}
