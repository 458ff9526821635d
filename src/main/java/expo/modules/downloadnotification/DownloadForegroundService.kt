/*
 * Runs a foreground service that owns one progress notification with a fixed ID for the length of
 * a download run. Every start intent carries the title, body, progress, indeterminate flag and
 * channel name. The first start since the last destroy promotes the service to foreground, and
 * later starts only re-post the notification. Companion flags shared across instances track
 * whether a run is active and whether the user swiped the notification away, and onDestroy clears
 * both so that the next start begins a fresh run.
 */
package expo.modules.downloadnotification

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service that shows a replaceable progress notification while downloads run.
 */
class DownloadForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A missing or blank title or body falls back to the defaults.
    val title = intent?.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: DEFAULT_TITLE
    val body = intent?.getStringExtra(EXTRA_BODY)?.takeIf { it.isNotBlank() } ?: DEFAULT_BODY
    val progress = intent?.getIntExtra(EXTRA_PROGRESS, 0) ?: 0
    val indeterminate = intent?.getBooleanExtra(EXTRA_INDETERMINATE, false) ?: false
    val channelName = intent?.getStringExtra(EXTRA_CHANNEL_NAME)

    // The channel is ensured on every start, before the notification is built and posted.
    DownloadNotifications.ensureChannel(this, channelName)
    val notification = DownloadNotifications
      .buildProgress(this, title, body, progress, indeterminate)

    if (running) {
      val nm = getSystemService(NotificationManager::class.java)
      if (!dismissedThisRun) {
        // If the notification is no longer in the tray, the user dismissed it during this run;
        // stop re-posting it until the next run.
        val stillPresent = nm.activeNotifications.any { it.id == NOTIFICATION_ID }
        if (!stillPresent) {
          dismissedThisRun = true
        }
      }
      if (!dismissedThisRun) {
        // Updates are posted only while the notification is still in the tray, so a dismissed one
        // is not brought back.
        nm.notify(NOTIFICATION_ID, notification)
      }
    } else {
      running = true
      dismissedThisRun = false
      // From API 29 the foreground service type is passed explicitly as data sync.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
    }

    // START_NOT_STICKY keeps the system from recreating the service after it kills it, so a new
    // start intent is needed to resume.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    running = false
    dismissedThisRun = false
    super.onDestroy()
  }

  companion object {
    /** True between startForeground and onDestroy. Intermediate updates go through notify(). */
    @Volatile
    private var running: Boolean = false

    /**
     * Set when the service notification is found missing from the tray during this run.
     * Intermediate updates then no longer re-post it. Reset on the next startForeground
     * and in onDestroy.
     */
    @Volatile
    private var dismissedThisRun: Boolean = false

    val isRunning: Boolean
      get() = running

    private const val NOTIFICATION_ID = 28461

    private const val DEFAULT_TITLE = "Downloading files"
    private const val DEFAULT_BODY = ""

    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"
    const val EXTRA_PROGRESS = "progress"
    const val EXTRA_INDETERMINATE = "indeterminate"
    const val EXTRA_CHANNEL_NAME = "channelName"
  }
}
