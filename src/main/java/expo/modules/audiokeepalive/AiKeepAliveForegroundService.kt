/*
 * Keeps an ongoing, low-importance notification up as a foreground service. A start intent can
 * carry an optional title, body and channel name, while an intent with ACTION_STOP removes the
 * notification and stops the service. buildNotification first makes sure the channel exists, then
 * builds a notification whose tap reopens the app's launch activity. A companion flag is set on
 * each non-stop start and cleared in onDestroy, so other code can ask isRunning without binding.
 */
package expo.modules.audiokeepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Small foreground service that keeps the process alive while AI
 * generation runs in the background.
 *
 * Channel uses [NotificationManager.IMPORTANCE_LOW] so it doesn't make a
 * sound or peek on top of other apps.
 */
class AiKeepAliveForegroundService : Service() {

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A stop intent returns before the flag is touched, so running only becomes false once
    // onDestroy runs.
    if (intent?.action == ACTION_STOP) {
      stopForegroundCompat()
      stopSelf()
      return START_NOT_STICKY
    }

    running = true

    // Callers may supply a custom title, body and channel name; blank
    // values fall back to the defaults.
    val title = intent?.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() }
      ?: DEFAULT_TITLE
    val body = intent?.getStringExtra(EXTRA_BODY)?.takeIf { it.isNotBlank() }
      ?: DEFAULT_BODY
    // Channel name gets no default here: null keeps an existing channel's name, or the default is
    // used when the channel is created.
    val channelName =
      intent?.getStringExtra(EXTRA_CHANNEL_NAME)?.takeIf { it.isNotBlank() }

    val notification = buildNotification(title, body, channelName)

    // Android 10+ takes a foreground service type; this service uses dataSync.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      @Suppress("DEPRECATION")
      startForeground(NOTIFICATION_ID, notification)
    }
    // If the system kills the service it is not recreated; a caller must send a new start intent.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    running = false
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private fun stopForegroundCompat() {
    stopForeground(STOP_FOREGROUND_REMOVE)
  }

  private fun buildNotification(
    title: String,
    body: String,
    channelName: String?,
  ): Notification {
    ensureNotificationChannel(channelName)

    val launchIntent = packageManager
      .getLaunchIntentForPackage(packageName)
      ?.apply {
        // Reuses an existing instance of the launch activity instead of stacking a duplicate.
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      }
    val pendingIntent = launchIntent?.let {
      PendingIntent.getActivity(
        this,
        0,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

    // An icon resource id of 0 means the app declares none, so the system sync icon is used.
    val smallIcon = applicationInfo.icon.takeIf { it != 0 }
      ?: android.R.drawable.stat_notify_sync

    // On O and later the builder is tied to CHANNEL_ID, which ensureNotificationChannel has just
    // created.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    return builder
      .setSmallIcon(smallIcon)
      .setContentTitle(title)
      .setContentText(body)
      .setOngoing(true)
      .setShowWhen(false)
      .setContentIntent(pendingIntent)
      .build()
  }

  private fun ensureNotificationChannel(channelName: String?) {
    // Notification channels only exist from O onward.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java)
    val existing = manager.getNotificationChannel(CHANNEL_ID)
    if (existing == null) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        channelName ?: DEFAULT_CHANNEL_NAME,
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        setShowBadge(false)
      }
      manager.createNotificationChannel(channel)
      return
    }
    // Update the channel name when the supplied one differs.
    if (channelName != null && existing.name?.toString() != channelName) {
      existing.name = channelName
      manager.createNotificationChannel(existing)
    }
  }

  companion object {
    const val CHANNEL_ID = "ai_keepalive"
    const val NOTIFICATION_ID = 28431
    const val ACTION_STOP = "expo.modules.audiokeepalive.STOP"
    const val ACTION_START = "expo.modules.audiokeepalive.START"
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"
    const val EXTRA_CHANNEL_NAME = "channelName"
    private const val DEFAULT_CHANNEL_NAME = "AI generation"
    private const val DEFAULT_TITLE = "AI"
    private const val DEFAULT_BODY = "Generating in the background…"

    /**
     * Shared by the whole process rather than per instance; volatile so isRunning called from
     * other threads sees the latest value.
     */
    @Volatile private var running: Boolean = false
    fun isRunning(): Boolean = running
  }
}
