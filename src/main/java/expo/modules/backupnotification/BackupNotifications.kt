package expo.modules.backupnotification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

object BackupNotifications {
  /**
   * Sound, vibration and importance are only applied when a channel is first created. Changing
   * them requires a new channel ID, since ensureChannel only updates names.
   */
  const val PROGRESS_CHANNEL_ID = "album_backup_progress_v2"
  const val RESULT_CHANNEL_ID = "album_backup_result"

  // Stable, non-random IDs so each notification can be updated in place.
  const val PROGRESS_NOTIFICATION_ID = 28441
  const val RESULT_NOTIFICATION_ID = 28442

  private const val DEFAULT_PROGRESS_CHANNEL_NAME = "Album Backup"
  private const val DEFAULT_RESULT_CHANNEL_NAME = "Album Backup Results"

  fun ensureProgressChannel(
    context: Context,
    name: String?,
  ) {
    ensureChannel(
      context = context,
      channelId = PROGRESS_CHANNEL_ID,
      name = name?.takeIf { it.isNotBlank() } ?: DEFAULT_PROGRESS_CHANNEL_NAME,
    )
  }

  fun ensureResultChannel(
    context: Context,
    name: String?,
  ) {
    ensureChannel(
      context = context,
      channelId = RESULT_CHANNEL_ID,
      name = name?.takeIf { it.isNotBlank() } ?: DEFAULT_RESULT_CHANNEL_NAME,
    )
  }

  private fun ensureChannel(
    context: Context,
    channelId: String,
    name: String,
  ) {
    // Channels exist only from Android 8. Older versions take the channel-less builder in
    // baseBuilder.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }

    val notificationManager = context.getSystemService(NotificationManager::class.java)
    val existing = notificationManager.getNotificationChannel(channelId)

    if (existing == null) {
      val channel =
        NotificationChannel(
          channelId,
          name,
          NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
          this.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
          enableVibration(false)
          setShowBadge(false)
          setSound(null, null)
        }

      notificationManager.createNotificationChannel(channel)
      return
    }

    // Rename an existing channel when the configured name differs.
    if (existing.name?.toString() != name) {
      existing.name = name
      notificationManager.createNotificationChannel(existing)
    }
  }

  /**
   * Build a PendingIntent that opens the backup page inside the React app
   * when the user taps a backup notification.
   *
   * Features:
   * 1. We do NOT require a deep link to be registered. If the app has an
   *    intent-filter for the backup deep link we use it; otherwise we fall
   *    back to the standard launcher intent. Either way, the result is
   *    "open the app", which is what the user expects when they tap a
   *    backup notification.
   *
   * 2. The deep link intent gets `setPackage(...)` so the system can't
   *    route it to a browser or another app.
   *
   * 3. `Intent.FLAG_ACTIVITY_SINGLE_TOP or FLAG_ACTIVITY_CLEAR_TOP`
   *    ensures we don't stack a duplicate MainActivity on top of an
   *    already-open instance.
   */
  private const val BACKUP_PAGE_DEEP_LINK = "zettlabapp://photos/backup"

  fun contentIntent(context: Context): PendingIntent? {
    var intent: Intent? =
      Intent(Intent.ACTION_VIEW, Uri.parse(BACKUP_PAGE_DEEP_LINK)).apply {
        setPackage(context.packageName)
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      }
    // Filter check: does anything in our app package declare an
    // intent-filter that handles this URI? If not, drop to the
    // launcher intent so the notification still does something
    // useful (opens the app on the default screen).
    if (intent?.resolveActivity(context.packageManager) == null) {
      intent =
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
          flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
    }
    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification from this package share one
    // PendingIntent, and the latest intent replaces it. The result is null when neither the deep
    // link nor a launch intent resolves.
    return intent?.let { target ->
      PendingIntent.getActivity(
        context,
        0,
        target,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }
  }

  fun buildProgress(
    context: Context,
    title: String,
    body: String,
    publicBody: String,
    progress: Int,
    indeterminate: Boolean,
  ): Notification {
    // Max is fixed at 100, so progress is a percentage: 150 becomes 100, and -5 becomes 0. It is
    // ignored while indeterminate.
    val clamped = progress.coerceIn(0, 100)

    val builder =
      baseBuilder(context, PROGRESS_CHANNEL_ID, title, body)
        .setCategory(Notification.CATEGORY_PROGRESS)
        .setOngoing(true)
        .setProgress(100, clamped, indeterminate)

    // From Android 12 the system may delay showing a foreground-service notification. IMMEDIATE
    // shows it at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
    }

    // The public copy repeats category, ongoing and progress so the lockscreen version behaves
    // like the full one.
    attachPublicVersion(context, builder, PROGRESS_CHANNEL_ID, title, body, publicBody) { publicNotification ->
      publicNotification
        .setCategory(Notification.CATEGORY_PROGRESS)
        .setOngoing(true)
        .setProgress(100, clamped, indeterminate)
    }

    return builder.build()
  }

  /**
   * Build a one-shot completion / error notification that is cancelled
   * when the user taps it.
   */
  fun buildResult(
    context: Context,
    title: String,
    body: String,
    publicBody: String,
  ): Notification {
    val builder =
      baseBuilder(context, RESULT_CHANNEL_ID, title, body)
        .setCategory(Notification.CATEGORY_STATUS)
        .setAutoCancel(true)

    attachPublicVersion(context, builder, RESULT_CHANNEL_ID, title, body, publicBody) { publicNotification ->
      publicNotification
        .setCategory(Notification.CATEGORY_STATUS)
        .setAutoCancel(true)
    }

    return builder.build()
  }

  private fun baseBuilder(
    context: Context,
    channelId: String,
    title: String,
    body: String,
  ): Notification.Builder {
    // A zero icon means the app declares none, so the system upload icon is used instead.
    val smallIcon = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_sys_upload

    val builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(context, channelId)
      } else {
        @Suppress("DEPRECATION")
        Notification.Builder(context)
      }

    return builder
      .setSmallIcon(smallIcon)
      .setContentTitle(title)
      .setContentText(body)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setContentIntent(contentIntent(context))
  }

  /**
   * When `publicBody` is non-blank and differs from `body`, mark the
   * notification private and attach a sibling notification with
   * `publicBody` as its public version.
   */
  private fun attachPublicVersion(
    context: Context,
    builder: Notification.Builder,
    channelId: String,
    title: String,
    body: String,
    publicBody: String,
    decorate: (Notification.Builder) -> Notification.Builder,
  ) {
    // For example, publicBody "" or equal to body keeps the notification VISIBILITY_PUBLIC with no
    // public version.
    if (publicBody.isBlank() || publicBody == body) return

    // Built through baseBuilder, so the public copy is itself VISIBILITY_PUBLIC and gets the same
    // tap intent.
    val publicBuilder = decorate(baseBuilder(context, channelId, title, publicBody))

    // `setVisibility(VISIBILITY_PRIVATE)` + `setPublicVersion(...)`
    // shows the public version on the lockscreen.
    builder.setVisibility(Notification.VISIBILITY_PRIVATE)
    builder.setPublicVersion(publicBuilder.build())
  }
}
