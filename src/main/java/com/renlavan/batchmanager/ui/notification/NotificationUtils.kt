/*
 * Builds and posts one notification per call: the tap intent becomes an activity PendingIntent,
 * the reminders channel is registered on Android 8 and later, and the notification is posted under
 * an id taken from the message text.
 */
package com.renlavan.batchmanager.ui.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.renlavan.batchmanager.R

/**
 * Posts the app's reminder notifications; a tap opens the given intent.
 */
class NotificationUtils(private val mContext: Context) {

    fun showNotificationMessage(title: String, message: String, timeStamp: String, intent: Intent) {
        // One notification per message, so several reminders of one pass do not replace each other.
        val id = message.hashCode()
        // NEW_TASK allows the start outside an existing task; CLEAR_TOP reuses a running copy of
        // the activity by closing those above it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The same id is the request code, so reposting one message replaces its PendingIntent
        // extras instead of keeping the old ones.
        val pendingIntent = PendingIntent.getActivity(
            mContext, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val manager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }

        // timeStamp is read as epoch milliseconds; text that is not a number shows the current
        // time.
        val notification = NotificationCompat.Builder(mContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_injection)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setWhen(timeStamp.toLongOrNull() ?: System.currentTimeMillis())
            .setShowWhen(true)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
    }

    companion object {
        private const val CHANNEL_ID = "reminders"
    }
}
