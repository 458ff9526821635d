/*
 * Each start command rebuilds the upload progress notification from intent extras through
 * UploadNotifications. The first command after creation enters the foreground. Later commands
 * re-post the notification in place unless the user has dismissed it. The companion flags running
 * and dismissedThisRun persist across commands and are reset only in onDestroy.
 */
package expo.modules.nativeupload

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Holds a `dataSync` foreground-service slot for the duration of an upload and shows the upload
 * progress notification built by [UploadNotifications].
 */
class UploadForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val title = intent?.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: DEFAULT_TITLE
    val body = intent?.getStringExtra(EXTRA_BODY)?.takeIf { it.isNotBlank() } ?: DEFAULT_BODY
    // A missing progress extra becomes 0; out-of-range values are clamped by buildProgress.
    val progress = intent?.getIntExtra(EXTRA_PROGRESS, 0) ?: 0
    val indeterminate = intent?.getBooleanExtra(EXTRA_INDETERMINATE, false) ?: false
    val channelName = intent?.getStringExtra(EXTRA_CHANNEL_NAME)
    // The channel must exist first, because on Android 8+ the builder posts to CHANNEL_ID.
    UploadNotifications.ensureChannel(this, channelName)
    val notification = UploadNotifications.buildProgress(this, title, body, progress, indeterminate)

    if (running) {
      // Already in the foreground: refresh the progress notification in place, unless the user
      // dismissed it during this run, in which case it is not posted again.
      val manager = getSystemService(NotificationManager::class.java)
      // Example: update 1 posts, the user swipes the notification away, and update 2 finds no
      // notification with this id and sets the flag. The flag then stays set until onDestroy.
      if (!dismissedThisRun &&
        manager.activeNotifications.none { it.id == UploadNotifications.NOTIFICATION_ID }
      ) {
        dismissedThisRun = true
      }
      if (!dismissedThisRun) {
        manager.notify(UploadNotifications.NOTIFICATION_ID, notification)
      }
    } else {
      // Reached on the first command after creation or after a previous run was destroyed.
      running = true
      dismissedThisRun = false
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(UploadNotifications.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
      } else {
        startForeground(UploadNotifications.NOTIFICATION_ID, notification)
      }
    }
    // The service is not restarted if the system kills it.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // Both flags are reset so the next upload run enters the foreground and posts its notification
    // again.
    running = false
    dismissedThisRun = false
    super.onDestroy()
  }

  companion object {
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"
    const val EXTRA_PROGRESS = "progress"
    const val EXTRA_INDETERMINATE = "indeterminate"
    const val EXTRA_CHANNEL_NAME = "channelName"

    private const val DEFAULT_TITLE = "Uploading files"
    private const val DEFAULT_BODY = ""

    @Volatile private var running = false

    @Volatile private var dismissedThisRun = false

    val isRunning: Boolean get() = running
  }
}
