/*
 * Keeps a meeting recording alive as a microphone-type foreground service and mirrors the
 * recording engine's state in one ongoing notification. onStartCommand sends pause and resume
 * intents to the engine, and handles stop by tearing down. Any other intent enters the foreground
 * using title and body fallbacks from its extras, then registers an engine listener that redraws
 * the notification. buildNotification rereads the engine's notificationConfig and session state on
 * every call to choose the text, a chronometer and at most one pause or resume button, whose
 * intent comes back to this service. The companion's volatile running flag gates redraws and is
 * exposed as isRunning, and destroy or task removal suspends the engine.
 */
package expo.modules.meetingrecordingservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import android.widget.RemoteViews

class MeetingRecordingForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Each handled action returns early, so it never calls startForeground and never overwrites
    // the stored fallback text.
    when (intent?.action) {
      ACTION_PAUSE -> {
        MeetingRecordingEngine.pauseRecording()
        refreshNotification()
        return START_NOT_STICKY
      }
      ACTION_RESUME -> {
        MeetingRecordingEngine.resumeRecording()
        refreshNotification()
        return START_NOT_STICKY
      }
      ACTION_STOP -> {
        // Cleared before stopSelf so that refreshNotification returns early for any listener call
        // that arrives during teardown.
        running = false
        MeetingRecordingEngine.stateListener = null
        stopSelf()
        return START_NOT_STICKY
      }
    }

    // A missing or unknown action starts the foreground session; a repeat start re-posts under the
    // same id and replaces the notification.
    running = true
    // A missing or blank extra such as "  " becomes DEFAULT_TITLE; the value is kept in the
    // companion so later redraws triggered by the listener reuse it.
    fallbackTitle = intent?.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { DEFAULT_TITLE }
    fallbackBody = intent?.getStringExtra(EXTRA_BODY).orEmpty().ifBlank { DEFAULT_BODY }
    val notification = buildNotification()
    // From Android 10 (Q) startForeground takes a service type, and this one declares microphone
    // use.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    // Registered after the notification is posted, so each engine state change re-posts it under
    // NOTIFICATION_ID.
    MeetingRecordingEngine.stateListener = {
      refreshNotification()
    }
    return START_NOT_STICKY
  }

  /**
   * Runs when the app is swiped from recents; onDestroy then follows and calls
   * suspendForTermination a second time.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    Log.i(TAG, "task removed, suspending recording session")
    MeetingRecordingEngine.suspendForTermination()
    stopSelf()
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    running = false
    MeetingRecordingEngine.stateListener = null
    // Covers the other exits, ACTION_STOP and system teardown, so the engine is suspended
    // whichever way the service ends.
    MeetingRecordingEngine.suspendForTermination()
    super.onDestroy()
  }

  private fun refreshNotification() {
    // Once the service has stopped, late listener calls must not post the notification again.
    if (!running) return
    try {
      getSystemService(NotificationManager::class.java)
        ?.notify(NOTIFICATION_ID, buildNotification())
    } catch (error: Exception) {
      Log.w(TAG, "notification refresh failed: $error")
    }
  }

  private fun buildNotification(): Notification {
    val config = MeetingRecordingEngine.notificationConfig
    // Each blank config value is turned into null by takeIf, so the next fallback in its chain is
    // used.
    val channelName = config?.optString("channelName")?.takeIf { it.isNotBlank() }
    ensureNotificationChannel(channelName)
    // Title priority: config title, then untitledTitle, then the fallback title from the start
    // intent.
    val title = config?.optString("title")?.takeIf { it.isNotBlank() }
      ?: config?.optString("untitledTitle")?.takeIf { it.isNotBlank() }
      ?: fallbackTitle
    val recordingText = config?.optString("recordingText")?.takeIf { it.isNotBlank() } ?: fallbackBody
    val pausedText = config?.optString("pausedText")?.takeIf { it.isNotBlank() } ?: fallbackBody
    val deepLinkUrl = config?.optString("deepLinkUrl")?.takeIf { it.isNotBlank() }
    val contentIntent = deepLinkIntent(deepLinkUrl)
    // applicationInfo.icon is 0 when the app declares no icon, so a system drawable is used.
    val smallIcon = applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_btn_speak_now
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
      .setSmallIcon(smallIcon)
      .setContentTitle(title)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setStyle(Notification.DecoratedCustomViewStyle())
      .setContentIntent(contentIntent)
    val isActive = MeetingRecordingEngine.hasActiveSession()
    val isRecording = MeetingRecordingEngine.isRecordingActive()
    val isInterrupted = MeetingRecordingEngine.isCaptureInterrupted()
    val elapsedMs = MeetingRecordingEngine.currentElapsedMillis()
    // The order of cases matters: active, recording and interrupted all true gives pausedText, not
    // recordingText. With no active session, fallbackBody is shown.
    val bodyText = when {
      isActive && isInterrupted -> pausedText
      isActive && isRecording -> recordingText
      isActive -> pausedText
      else -> fallbackBody
    }
    builder.setContentText(bodyText)
      .setCustomContentView(buildContentView(title, bodyText, elapsedMs, isActive, isRecording))
      .setCustomBigContentView(buildContentView(title, bodyText, elapsedMs, isActive, isRecording))

    // There is no button without a session or after capture has ended. Pause is offered while
    // recording or interrupted, resume otherwise, and only when its label is configured.
    if (isActive && !MeetingRecordingEngine.isCaptureEnded()) {
      val pauseText = config?.optString("pauseActionText")?.takeIf { it.isNotBlank() }
      val resumeText = config?.optString("resumeActionText")?.takeIf { it.isNotBlank() }
      if (isRecording || isInterrupted) {
        if (pauseText != null) builder.addAction(serviceAction(pauseText, ACTION_PAUSE))
      } else if (resumeText != null) {
        builder.addAction(serviceAction(resumeText, ACTION_RESUME))
      }
    }
    return builder.build()
  }

  private fun buildContentView(
    title: String,
    statusText: String,
    elapsedMs: Long,
    showDuration: Boolean,
    isRecording: Boolean
  ): RemoteViews {
    return RemoteViews(packageName, R.layout.meeting_recording_notification).apply {
      setTextViewText(R.id.meeting_recording_notification_title, title)
      setTextViewText(R.id.meeting_recording_notification_status, statusText)
      setViewVisibility(
        R.id.meeting_recording_notification_duration_group,
        if (showDuration) android.view.View.VISIBLE else android.view.View.GONE
      )
      if (showDuration) {
        // A negative elapsed value is clamped to 0, so the chronometer base never lands ahead of
        // now.
        val safeElapsed = elapsedMs.coerceAtLeast(0L)
        // Base = now − elapsed, so elapsed 90 000 ms shows 1:30. The chronometer ticks only while
        // recording and otherwise holds its value.
        setChronometer(
          R.id.meeting_recording_notification_chronometer,
          SystemClock.elapsedRealtime() - safeElapsed,
          null,
          isRecording
        )
      }
    }
  }

  private fun serviceAction(label: String, action: String): Notification.Action {
    val intent = Intent(this, MeetingRecordingForegroundService::class.java).apply {
      this.action = action
    }
    // Each action uses its own request code from hashCode; FLAG_IMMUTABLE is required for
    // PendingIntents from Android 12 on.
    val pendingIntent = PendingIntent.getService(
      this,
      action.hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    return Notification.Action.Builder(null, label, pendingIntent).build()
  }

  /**
   * Returns null when there is no deep link and no launch activity, and the notification then has
   * no tap target.
   */
  private fun deepLinkIntent(deepLinkUrl: String?): PendingIntent? {
    val intent = if (deepLinkUrl != null) {
      Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUrl)).apply {
        // Setting the package limits the VIEW intent to activities of this app.
        `package` = packageName
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      }
    } else {
      packageManager.getLaunchIntentForPackage(packageName)?.apply {
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      } ?: return null
    }
    return PendingIntent.getActivity(
      this,
      0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  private fun ensureNotificationChannel(channelName: String?) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java)
    val existing = manager.getNotificationChannel(CHANNEL_ID)
    // A new channel is created at low importance. An existing one only has its name updated,
    // because re-registering the same id changes the name but not the importance.
    if (existing == null) {
      val channel = NotificationChannel(CHANNEL_ID, channelName ?: DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
      manager.createNotificationChannel(channel)
    } else if (channelName != null && existing.name?.toString() != channelName) {
      existing.name = channelName
      manager.createNotificationChannel(existing)
    }
  }

  companion object {
    const val ACTION_PAUSE = "expo.modules.meetingrecordingservice.PAUSE"
    const val ACTION_RESUME = "expo.modules.meetingrecordingservice.RESUME"
    const val ACTION_START = "expo.modules.meetingrecordingservice.START"
    const val ACTION_STOP = "expo.modules.meetingrecordingservice.STOP"
    const val CHANNEL_ID = "meeting_recording"
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"
    /**
     * This id differs from the upload notification's id, so the two notifications can be shown at
     * the same time.
     */
    const val NOTIFICATION_ID = 28_401

    private const val DEFAULT_TITLE = "Meeting recording"
    private const val DEFAULT_BODY = "Recording continues in the background."
    private const val DEFAULT_CHANNEL_NAME = "Meeting recording"
    private const val TAG = "MeetingRecording"

    /**
     * Companion state outlives any single service instance and is read from other threads through
     * isRunning.
     */
    @Volatile
    private var running = false

    @Volatile
    private var fallbackTitle = DEFAULT_TITLE

    @Volatile
    private var fallbackBody = DEFAULT_BODY

    val isRunning: Boolean
      get() = running
  }
}
