/*
 * Sets up the two notification channels and builds the VPN notifications: an ongoing,
 * low-importance notification for the foreground service and a default-importance alert for when
 * the tunnel drops. Each builder names its channel by id, so createChannels needs to run on API
 * 26+ before either notification is posted. Both notifications open the main activity through the
 * same openAppIntent.
 */
package com.daltenor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Notification channels and the foreground-service/dropped-VPN notifications.
 */
object VpnNotifications {
    private const val CHANNEL_NAME = "VPN Connection"
    const val CHANNEL_ID = "jalvirix_vpn"
    const val NOTIFICATION_ID = 1101

    private const val CHANNEL_NAME_DROPPED = "VPN Disconnected"
    const val CHANNEL_ID_DROPPED = "jalvirix_vpn_dropped"
    const val NOTIFICATION_ID_DROPPED = 1102

    /**
     * The activity is named by a string, not a class reference, so the intent only resolves if a
     * class with exactly this name exists in the app's package.
     */
    private const val MAIN_ACTIVITY = "com.daltenor.app.MainActivity"

    fun createChannels(context: Context) {
        // Channels exist only from API 26, and NotificationCompat ignores the channel id below
        // that, so there is nothing to create there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Keeps the VPN tunnel alive while connected"
                setShowBadge(false)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID_DROPPED,
                CHANNEL_NAME_DROPPED,
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Alerts when the VPN tunnel drops unexpectedly"
            },
        )
    }

    fun foreground(context: Context, disconnectIntent: PendingIntent?): Notification {
        val builder = NotificationCompat
            .Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("VPN tunnel is active")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openAppIntent(context))
        if (disconnectIntent != null) {
            // The Disconnect action is only offered when the caller supplies its intent.
            builder.addAction(0, "Disconnect", disconnectIntent)
        }
        return builder.build()
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every call return the same PendingIntent. The
     * intent carries no extras, so nothing is overwritten. FLAG_IMMUTABLE is required when
     * targeting API 31+.
     */
    fun openAppIntent(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            Intent().setClassName(context.packageName, MAIN_ACTIVITY).apply {
                // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front
                // instead of stacking a new copy. NEW_TASK lets the intent start from a
                // non-activity context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    fun postDropped(
        context: Context,
        text: String = "VPN connection was unexpectedly disconnected",
    ) {
        // Failures are logged rather than thrown, so the code reacting to a drop is never
        // interrupted by a notification error. A missing NotificationManager returns without
        // posting anything.
        try {
            val nm = context.getSystemService(
                Context.NOTIFICATION_SERVICE,
            ) as? NotificationManager ?: return
            // Reusing one fixed id means a new drop replaces any earlier drop alert. Auto-cancel
            // removes the alert once it is tapped.
            nm.notify(
                NOTIFICATION_ID_DROPPED,
                NotificationCompat
                    .Builder(context, CHANNEL_ID_DROPPED)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_ERROR)
                    .setContentIntent(openAppIntent(context))
                    .build(),
            )
        } catch (e: Exception) {
            NativeDebugLogBridge.w("JalviRix", "Dropped-VPN notification failed: ${e.message}", e)
        }
    }
}
