/*
 * Builds the notification used to show download progress and keeps the Android notification
 * channel it posts to up to date. ensureChannel creates the single fixed channel, or renames it if
 * the name differs. It should run before a notification from buildProgress is posted on Android 8
 * and later, because that builder is bound to CHANNEL_ID. buildProgress makes an ongoing,
 * silent-after-first-alert progress notification whose tap reopens the app's launcher activity via
 * contentIntent.
 */
package expo.modules.downloadnotification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object DownloadNotifications {
    const val CHANNEL_ID = "syvero-download-progress"
    /**
     * A single fixed id, so each post made with it replaces the previous progress notification
     * instead of adding another.
     */
    const val NOTIFICATION_ID = 28461

    fun ensureChannel(context: Context, displayName: String?) {
        // Channels exist only from API 26; on older versions the builder takes no channel, so
        // there is nothing to set up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // A null or blank name such as "  " falls back to DEFAULT_CHANNEL_NAME.
        val name = displayName?.takeIf { it.isNotBlank() } ?: DEFAULT_CHANNEL_NAME
        val manager = context.getSystemService(NotificationManager::class.java)
        val existing = manager.getNotificationChannel(CHANNEL_ID)
        // After a channel is created, the app can no longer change its importance, sound or
        // vibration, so these are set only on first creation.
        if (existing == null) {
            val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                enableVibration(false)
                setShowBadge(false)
                setSound(null, null)
            }
            manager.createNotificationChannel(channel)
        } else if (existing.name?.toString() != name) {
            existing.name = name
            manager.createNotificationChannel(existing)
        }
    }

    fun buildProgress(context: Context, title: String, body: String, progress: Int, indeterminate: Boolean): Notification {
        // An icon id of 0 means the app has no icon set, so the system download icon is used.
        val iconId = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_sys_download
        // Progress is clamped to 0..100 on a max of 100, so 150 becomes 100 and -5 becomes 0; when
        // indeterminate is true, the value is not shown.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
            .setSmallIcon(iconId)
            .setContentTitle(title)
            .setContentText(body)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(contentIntent(context))
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setOngoing(true)
            .setProgress(100, progress.coerceIn(0, 100), indeterminate)

        // On API 31+, this shows the notification at once when it backs a foreground service,
        // rather than after the system's deferral.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }

        return builder.build()
    }

    /**
     * Returns null when the package has no launcher activity, and the notification then has no tap
     * action.
     */
    private fun contentIntent(context: Context): PendingIntent? {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            // Brings an existing instance of the activity forward instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        } ?: return null

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across builds;
        // FLAG_IMMUTABLE is required from API 31.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private const val DEFAULT_CHANNEL_NAME = "File Downloads"
}
