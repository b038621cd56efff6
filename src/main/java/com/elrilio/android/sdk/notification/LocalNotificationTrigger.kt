/*
 * Broadcast receiver that posts a prebuilt notification carried inside the intent it receives.
 */
package com.elrilio.android.sdk.notification

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import android.support.v4.app.NotificationManagerCompat

class LocalNotificationTrigger : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
        val notification: Notification? = intent.getParcelableExtra("notification.key")
        // With no "notification.id" extra, the id falls back to Int.MIN_VALUE.
        val notificationId = intent.getIntExtra("notification.id", Int.MIN_VALUE)
        // The intent must carry a Notification under "notification.key", or the !! throws.
        notificationManager.notify(notificationId, notification!!)
    }
}
