package expo.modules.backupnotification

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class BackupNotificationForegroundService : Service() {
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val title = intent?.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: DEFAULT_TITLE
    val body = intent?.getStringExtra(EXTRA_BODY)?.takeIf { it.isNotBlank() } ?: DEFAULT_BODY
    // An empty publicBody means no separate lockscreen version is attached.
    val publicBody = intent?.getStringExtra(EXTRA_PUBLIC_BODY).orEmpty()
    // Out-of-range values are clamped to 0..100 in buildProgress.
    val progress = intent?.getIntExtra(EXTRA_PROGRESS, 0) ?: 0
    val indeterminate = intent?.getBooleanExtra(EXTRA_INDETERMINATE, false) ?: false
    // Null or blank falls back to the default progress channel name in ensureProgressChannel.
    val channelName = intent?.getStringExtra(EXTRA_CHANNEL_NAME)

    BackupNotifications.ensureProgressChannel(this, channelName)
    val notification =
      BackupNotifications.buildProgress(
        context = this,
        title = title,
        body = body,
        publicBody = publicBody,
        progress = progress,
        indeterminate = indeterminate,
      )

    if (running) {
      // 사용자가 이번 런에서 이미 닫았다면 (`dismissedThisRun = true`)
      // 여기서 한 번 더 `notify()` 로 다시 살려내면 사용자가 "닫기" 를 눌러도
      // 진행 알림이 올라왔다 다시 내려갔다 하는 루프가 생긴다. 아직 닫힌 적이
      // 없을 때만 업데이트를 적용한다.
      val notificationManager = getSystemService(NotificationManager::class.java)
      if (!dismissedThisRun) {
        // A progress notification missing from the active list is treated as dismissed. Once set,
        // the flag stays true until onDestroy, so every later update in this run is dropped.
        val stillActive =
          notificationManager.activeNotifications.any {
            it.id == BackupNotifications.PROGRESS_NOTIFICATION_ID
          }
        if (!stillActive) {
          dismissedThisRun = true
        }
      }
      if (!dismissedThisRun) {
        notificationManager.notify(BackupNotifications.PROGRESS_NOTIFICATION_ID, notification)
      }
    } else {
      // The first start of a run promotes the service to foreground. Later starts only post
      // updates under the same notification ID.
      running = true
      // 새로 run 이 시작될 때마다 닫힘 상태를 리셋한다.
      dismissedThisRun = false
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(BackupNotifications.PROGRESS_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
      } else {
        @Suppress("DEPRECATION")
        startForeground(BackupNotifications.PROGRESS_NOTIFICATION_ID, notification)
      }
    }
    // Not restarted by the system after a kill. A new run needs a fresh start intent.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    running = false
    dismissedThisRun = false
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"
    const val EXTRA_PUBLIC_BODY = "publicBody"
    const val EXTRA_PROGRESS = "progress"
    const val EXTRA_INDETERMINATE = "indeterminate"
    const val EXTRA_CHANNEL_NAME = "channelName"

    private const val DEFAULT_TITLE = "Album Backup"
    private const val DEFAULT_BODY = "Backup is running"

    @Volatile private var running = false

    /**
     * 이번 run 에서 사용자가 이미 진행 알림을 닫았는지 추적. 진행 알림이
     * 더 이상 활성 상태가 아니면 닫힌 것으로 보고, run 종료(onDestroy) 때 리셋.
     */
    @Volatile private var dismissedThisRun = false

    fun isRunning(): Boolean = running
  }
}
