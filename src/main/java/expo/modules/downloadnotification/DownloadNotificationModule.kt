/*
 * Bridges JavaScript to DownloadForegroundService. startOrUpdateForeground packs its arguments
 * into intent extras and starts the service, and the service decides on its own whether this is a
 * first start or an update. stopForeground and module destruction stop the service. All calls use
 * the application context taken from the React context, and failures are swallowed, with the start
 * call reporting them only as false.
 */
package expo.modules.downloadnotification

import android.content.Context
import android.content.Intent
import android.os.Build
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DownloadNotificationModule : Module() {
  private fun getContext(): Context {
    return appContext.reactContext ?: throw Exceptions.ReactContextLost()
  }

  override fun definition() = ModuleDefinition {
    Name("DownloadNotification")

    AsyncFunction("startOrUpdateForeground") { title: String, body: String, progress: Int, indeterminate: Boolean, channelName: String ->
      val context = getContext().applicationContext
      val intent = Intent(context, DownloadForegroundService::class.java).apply {
        putExtra(DownloadForegroundService.EXTRA_TITLE, title)
        putExtra(DownloadForegroundService.EXTRA_BODY, body)
        putExtra(DownloadForegroundService.EXTRA_PROGRESS, progress)
        putExtra(DownloadForegroundService.EXTRA_INDETERMINATE, indeterminate)
        putExtra(DownloadForegroundService.EXTRA_CHANNEL_NAME, channelName)
      }
      try {
        // On API 26 and later, startForegroundService obliges the service to call startForeground
        // promptly, which it does on its first start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
        true
      } catch (e: Exception) {
        false
      }
    }

    Function("stopForeground") {
      try {
        val context = getContext().applicationContext
        context.stopService(Intent(context, DownloadForegroundService::class.java))
      } catch (e: Exception) {
        Unit
      }
    }

    OnDestroy {
      try {
        // If the React context is already gone, nothing is stopped here.
        val context = appContext.reactContext?.applicationContext ?: return@OnDestroy
        context.stopService(Intent(context, DownloadForegroundService::class.java))
      } catch (_: Exception) {
      }
    }
  }
}
