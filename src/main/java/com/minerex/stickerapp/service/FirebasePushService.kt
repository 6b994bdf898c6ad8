/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications that open
 * MainActivity, and logs refreshed registration tokens. onMessageReceived passes the notification
 * title and body to sendNotification; both are null when the message has no notification payload.
 * sendNotification builds a one-shot PendingIntent, makes sure channel 2222 exists on Android O
 * and later, and posts under a fixed id.
 */
package com.minerex.stickerapp.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.minerex.stickerapp.R
import com.minerex.stickerapp.ui.activities.MainActivity

class FirebasePushService : FirebaseMessagingService() {
    private fun sendNotification(messageTitle: String?, messageBody: String?) {
        val intent = Intent(this, MainActivity::class.java)
        // Marks the launch as coming from a push; the key is exposed as intentTag for whoever
        // reads the extra.
        intent.putExtra(intentTag, true)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets the intent fire only once; FLAG_IMMUTABLE is added from Android R on.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) PendingIntent.FLAG_IMMUTABLE or
                PendingIntent.FLAG_ONE_SHOT else PendingIntent.FLAG_ONE_SHOT
        )
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, "2222")
            .setSmallIcon(R.drawable.flirt_icon)
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id must match the one given to the builder; creating an existing channel again
            // only updates its name, so doing it per message is harmless.
            val channel = NotificationChannel(
                "2222",
                "New Stickers Channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }
        // Fixed id 0 means each new push replaces the one already shown instead of stacking.
        notificationManager.notify(0, notificationBuilder.build())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        sendNotification(remoteMessage.notification?.title, remoteMessage.notification?.body)
        Log.d(
            tag,
            "Title = " + remoteMessage.notification?.title + ", Message: Title = " +
                remoteMessage.notification?.body
        )
    }

    override fun onNewToken(token: String) {
        Log.d(tag, "Refreshed token: $token")
    }

    companion object {
        const val intentTag = "isFromFirebaseNotification"
    }

    private val tag = FirebasePushService::class.java.simpleName
}
