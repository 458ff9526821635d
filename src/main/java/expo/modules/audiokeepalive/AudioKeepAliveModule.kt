/*
 * Exposes a reference-counted keep-alive to JavaScript, backed by a foreground service. Each
 * acquire records an owner id and sends a start intent with the title, body and stored channel
 * name. Release removes the id and sends a stop intent once no owners remain. The owners set is
 * locked around each change, so adding or removing an id and the start or stop decision happen as
 * one step. The channel name is read only when an intent is built, so configuring it later affects
 * only later intents.
 */
package expo.modules.audiokeepalive

import android.content.Context
import android.content.Intent
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AudioKeepAliveModule : Module() {
  // Callers that currently hold the keep-alive; the service runs while any remain.
  private val owners = mutableSetOf<String>()

  @Volatile
  private var notificationChannelName: String? = null

  override fun definition() = ModuleDefinition {
    Name("AudioKeepAlive")

    AsyncFunction("configureNotification") { channelName: String? ->
      notificationChannelName = channelName?.takeIf { it.isNotBlank() }
      true
    }

    AsyncFunction("acquire") { ownerId: String, title: String?, body: String? ->
      synchronized(owners) {
        // Ids are kept in a set, so acquiring twice with the same id and releasing once leaves no
        // owner.
        owners.add(ownerId)
        startOrUpdateService(title, body)
      }
      true
    }

    AsyncFunction("updateNotification") { title: String?, body: String? ->
      synchronized(owners) {
        // With no owner, no intent is sent and the call resolves false, so an update cannot start
        // the service.
        if (owners.isEmpty()) {
          return@synchronized false
        }

        startOrUpdateService(title, body)
        true
      }
    }

    AsyncFunction("release") { ownerId: String ->
      synchronized(owners) {
        owners.remove(ownerId)

        if (owners.isEmpty()) {
          stopService()
        }
      }
      true
    }

    Function("isActive") {
      synchronized(owners) {
        owners.isNotEmpty()
      }
    }

    OnDestroy {
      synchronized(owners) {
        if (owners.isNotEmpty()) {
          owners.clear()
          stopService()
        }
      }
    }
  }

  private fun startOrUpdateService(title: String?, body: String?) {
    val ctx = requireAppContext()
    val intent = Intent(ctx, AiKeepAliveForegroundService::class.java).apply {
      action = AiKeepAliveForegroundService.ACTION_START
      putExtra(AiKeepAliveForegroundService.EXTRA_TITLE, title ?: "")
      putExtra(AiKeepAliveForegroundService.EXTRA_BODY, body ?: "")
      putExtra(
        AiKeepAliveForegroundService.EXTRA_CHANNEL_NAME,
        notificationChannelName ?: ""
      )
    }

    // From API 26, starting a service that must run in the foreground goes through
    // startForegroundService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ctx.startForegroundService(intent)
    } else {
      @Suppress("DEPRECATION")
      ctx.startService(intent)
    }
  }

  private fun stopService() {
    val ctx = requireAppContext()
    val intent = Intent(ctx, AiKeepAliveForegroundService::class.java).apply {
      action = AiKeepAliveForegroundService.ACTION_STOP
    }

    // Stopping is done by sending an ACTION_STOP intent through startService, not by calling
    // stopService.
    ctx.startService(intent)
  }

  private fun requireAppContext(): Context {
    // Falls back to the current activity when the React context is missing, and throws if neither
    // exists, so the calling function fails.
    return (appContext.reactContext ?: appContext.currentActivity)?.applicationContext
      ?: throw IllegalStateException("Android context is not available")
  }
}
