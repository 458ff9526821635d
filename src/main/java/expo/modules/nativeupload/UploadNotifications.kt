/*
 * Registers the upload progress channel and builds the ongoing progress notification that
 * UploadForegroundService posts. ensureChannel must run before buildProgress on Android 8 and
 * later, since the builder targets CHANNEL_ID. The content intent reopens the app's launch
 * activity when one exists.
 */
package expo.modules.nativeupload

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Builds the system notification that shows manual (native) upload progress. It always uses the
 * same notification id, so every progress update replaces the prior notification in place.
 */
object UploadNotifications {
  const val NOTIFICATION_ID = 28_451
  const val CHANNEL_ID = "manual_upload_progress"
  private const val DEFAULT_CHANNEL_NAME = "File Uploads"

  fun ensureChannel(context: Context, name: String?) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // A blank or null name falls back to the default. An existing channel with a different name is
    // renamed, so passing null after a custom name restores "File Uploads".
    val channelName = name?.takeIf { it.isNotBlank() } ?: DEFAULT_CHANNEL_NAME
    val manager = context.getSystemService(NotificationManager::class.java)
    val existing = manager.getNotificationChannel(CHANNEL_ID)
    if (existing == null) {
      manager.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT).apply {
          setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
          enableVibration(false)
          setShowBadge(false)
          setSound(null, null)
        }
      )
    } else if (existing.name?.toString() != channelName) {
      existing.name = channelName
      manager.createNotificationChannel(existing)
    }
  }

  fun buildProgress(
    context: Context,
    title: String,
    body: String,
    progress: Int,
    indeterminate: Boolean
  ): Notification {
    // A system upload icon is used when the app declares no icon, which is when
    // applicationInfo.icon is 0.
    val smallIcon = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_sys_upload
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(context, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(context)
    }
      .setSmallIcon(smallIcon)
      .setContentTitle(title)
      .setContentText(body)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setContentIntent(contentIntent(context))
      .setCategory(Notification.CATEGORY_PROGRESS)
      .setOngoing(true)
      .setProgress(100, progress.coerceIn(0, 100), indeterminate)
    // From Android 12 (S) the system may delay foreground-service notifications; IMMEDIATE shows
    // this one right away.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
    }
    return builder.build()
  }

  /**
   * Returns null when the package has no launch activity, and the notification is then built
   * without a tap action.
   */
  private fun contentIntent(context: Context): PendingIntent? {
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
      ?.apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
      ?: return null
    return PendingIntent.getActivity(
      context,
      0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }
}
