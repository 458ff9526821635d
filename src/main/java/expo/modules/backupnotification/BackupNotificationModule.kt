/*
 * Exposes a JavaScript-callable Expo module that drives a backup notification as a foreground
 * service for live progress and a separate result notification for the outcome. startOrUpdate
 * passes display values as intent extras to BackupNotificationForegroundService, which presents
 * them. showResult stops that service and posts a notification under
 * BackupNotifications.RESULT_NOTIFICATION_ID. Starting progress cancels the result, and showing
 * the result stops the service, so the two do not coexist. clearAll and module destruction remove
 * both.
 */
package expo.modules.backupnotification

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class BackupNotificationModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("BackupNotification")

      OnDestroy {
        clearAllNotifications()
      }

      // Resolves false and starts nothing when notification permission is missing. Each successful
      // call delivers a fresh intent to the service's onStartCommand, so repeated calls pass the
      // new values to it.
      AsyncFunction("startOrUpdate") { title: String, body: String, publicBody: String, progress: Int, indeterminate: Boolean, channelName: String ->
        val context = requireAppContext()

        if (!hasNotificationPermission(context)) {
          return@AsyncFunction false
        }

        // Clear any prior terminal-result notification before showing live progress.
        cancelResultNotification(context)

        val intent = Intent(context, BackupNotificationForegroundService::class.java).apply {
          putExtra(BackupNotificationForegroundService.EXTRA_TITLE, title)
          putExtra(BackupNotificationForegroundService.EXTRA_BODY, body)
          putExtra(BackupNotificationForegroundService.EXTRA_PUBLIC_BODY, publicBody)
          putExtra(BackupNotificationForegroundService.EXTRA_PROGRESS, progress)
          putExtra(BackupNotificationForegroundService.EXTRA_INDETERMINATE, indeterminate)
          putExtra(BackupNotificationForegroundService.EXTRA_CHANNEL_NAME, channelName)
        }

        // From API 26, a service started this way must call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }

        true
      }

      // The service is stopped before the permission check, so live progress ends even when the
      // result cannot be posted.
      AsyncFunction("showResult") { title: String, body: String, publicBody: String, channelName: String ->
        val context = requireAppContext()

        // Stop the ongoing service without touching the terminal result notification.
        stopOngoingService(context)

        if (!hasNotificationPermission(context)) {
          return@AsyncFunction false
        }

        // On API 26+, a notification is only shown if its channel exists, so the channel is
        // ensured before notify.
        BackupNotifications.ensureResultChannel(context, channelName)
        val notification = BackupNotifications.buildResult(context, title, body, publicBody)
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.notify(BackupNotifications.RESULT_NOTIFICATION_ID, notification)
        true
      }

      AsyncFunction("endOngoing") {
        stopOngoingService(requireAppContext())
        true
      }

      AsyncFunction("clearAll") {
        clearAllNotifications()
        true
      }

      // This is synchronous and only reads the service's own running flag.
      Function("isActive") {
        BackupNotificationForegroundService.isRunning()
      }
    }

  private fun clearAllNotifications() {
    // Returns silently instead of throwing, so OnDestroy and clearAll do nothing when no context
    // is available.
    val context = appContext.reactContext?.applicationContext
      ?: appContext.currentActivity?.applicationContext
      ?: return

    stopOngoingService(context)
    cancelResultNotification(context)
  }

  private fun stopOngoingService(context: Context) {
    // Any exception from stopping the service is discarded.
    runCatching {
      context.stopService(Intent(context, BackupNotificationForegroundService::class.java))
    }
  }

  private fun cancelResultNotification(context: Context) {
    runCatching {
      val manager = context.getSystemService(NotificationManager::class.java)
      manager.cancel(BackupNotifications.RESULT_NOTIFICATION_ID)
    }
  }

  private fun requireAppContext(): Context {
    return (appContext.reactContext ?: appContext.currentActivity)?.applicationContext
      ?: throw IllegalStateException("Android context is not available")
  }

  private fun hasNotificationPermission(context: Context): Boolean {
    // Below API 33, posting needs no runtime permission.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return true
    }

    return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
  }
}
