/*
 * Exposes a JavaScript module that controls a foreground service and forwards recording commands
 * to MeetingRecordingEngine. start and stop set the engine's running flag before sending the
 * service an intent with a start or stop action, so status calls reflect the request at once.
 * isRunning and assertActive count the session as live when that flag is set or the engine reports
 * a recording or paused state. The recoverable-session functions share one engine enumeration and
 * narrow its result by flags in each entry.
 */
package expo.modules.meetingrecordingservice

import android.content.Context
import android.content.Intent
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class MeetingRecordingServiceModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("MeetingRecordingService")

    AsyncFunction("start") { title: String, body: String? ->
      val context = requireAppContext()
      // The flag is set before the service launches, so isRunning reports true while the service
      // is still starting; the catch below clears it if the launch throws.
      MeetingRecordingEngine.markServiceRunning(true)
      val intent = Intent(context, MeetingRecordingForegroundService::class.java).apply {
        action = MeetingRecordingForegroundService.ACTION_START
        putExtra(MeetingRecordingForegroundService.EXTRA_TITLE, title)
        // A null body is sent as an empty string, so the extra is never null.
        putExtra(MeetingRecordingForegroundService.EXTRA_BODY, body ?: "")
      }
      // From Android 8.0 (API 26), a service started from the background must go through
      // startForegroundService; older versions only have startService.
      // A start the system refuses clears the flag again.
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
      } catch (error: Exception) {
        MeetingRecordingEngine.markServiceRunning(false)
        throw error
      }
      mapOf("running" to true)
    }

    AsyncFunction("stop") {
      val context = requireAppContext()
      // The flag is cleared before the intent is sent, so afterwards isRunning stays true only
      // while the engine still reports a recording or paused state.
      MeetingRecordingEngine.markServiceRunning(false)
      val intent = Intent(context, MeetingRecordingForegroundService::class.java).apply {
        action = MeetingRecordingForegroundService.ACTION_STOP
      }
      // Delivered through startService so the running service handles the stop action itself.
      context.startService(intent)
      mapOf("running" to false)
    }

    Function("isRunning") {
      val running = MeetingRecordingEngine.running
      val recStatus = MeetingRecordingEngine.getRecordingStatus()
      val rs = recStatus["state"] as? String
      // With the flag false and the state "paused", this returns true. Any other state, or a state
      // that is not a String, counts as inactive unless the flag is set.
      running || rs == "recording" || rs == "paused"
    }

    AsyncFunction("assertActive") { phaseHint: String? ->
      val recStatus = MeetingRecordingEngine.getRecordingStatus()
      val rs = recStatus["state"] as? String
      val active = MeetingRecordingEngine.running || rs == "recording" || rs == "paused"
      // phaseHint is echoed back unchanged, including when it is null.
      mapOf("active" to active, "phase" to phaseHint)
    }

    AsyncFunction("startRecording") {
      MeetingRecordingEngine.startRecording(requireAppContext())
    }

    AsyncFunction("startRecordingWithMeta") { meta: Map<String, Any?> ->
      MeetingRecordingEngine.startRecording(requireAppContext(), meta)
    }

    AsyncFunction("pauseRecording") {
      MeetingRecordingEngine.pauseRecording()
    }

    AsyncFunction("resumeRecording") {
      MeetingRecordingEngine.resumeRecording()
    }

    AsyncFunction("stopRecording") {
      MeetingRecordingEngine.stopRecording(requireAppContext())
    }

    AsyncFunction("suspendRecording") {
      MeetingRecordingEngine.suspendRecording()
    }

    AsyncFunction("suspendRecordingForBoundary") {
      MeetingRecordingEngine.suspendRecordingForBoundary(requireAppContext())
    }

    AsyncFunction("discardRecording") {
      MeetingRecordingEngine.discardRecording()
    }

    AsyncFunction("getRecordingStatus") {
      MeetingRecordingEngine.getRecordingStatus()
    }

    AsyncFunction("setSessionMeta") { meta: Map<String, Any?> ->
      MeetingRecordingEngine.setSessionMeta(meta)
    }

    AsyncFunction("setLiveActivityConfig") { _cfg: Map<String, Any?> ->
      // Live activities are iOS-only; nothing to configure here.
    }

    AsyncFunction("listRecoverableSessions") {
      // A null list from the engine counts as an enumeration failure, so the returned promise is
      // rejected.
      MeetingRecordingEngine.listRecoverableSessions(requireAppContext(), includeFinalized = false, includeSealed = false)
        ?: throw IllegalStateException("failed to enumerate recordings")
    }

    AsyncFunction("listSealedRecoverableSessions") {
      val all = MeetingRecordingEngine.listRecoverableSessions(
        requireAppContext(),
        includeFinalized = false,
        includeSealed = true,
      ) ?: throw IllegalStateException("failed to enumerate recordings")
      // Keep only boundary-suspended sessions from the recoverable list.
      all.filter { session ->
        val meta = session["meta"] as? Map<*, *>
        (meta?.get("boundarySuspended") as? Boolean) == true
      }
    }

    AsyncFunction("listFinalizedRecordingStubs") {
      // Both finalized and sealed sessions are requested, and only entries whose finalized value
      // is exactly true are kept. A null list throws instead.
      MeetingRecordingEngine.listRecoverableSessions(
        requireAppContext(),
        includeFinalized = true,
        includeSealed = true,
      )
        ?.filter { it["finalized"] == true }
        ?: throw IllegalStateException("failed to enumerate recordings")
    }

    AsyncFunction("resumeRecoverableSession") { id: String ->
      MeetingRecordingEngine.resumeRecoverableSession(requireAppContext(), id)
    }

    AsyncFunction("finalizeRecoverableSession") { id: String ->
      MeetingRecordingEngine.finalizeRecoverableSession(requireAppContext(), id)
    }

    AsyncFunction("discardRecoverableSession") { id: String, deleteFile: Boolean? ->
      MeetingRecordingEngine.discardRecoverableSession(requireAppContext(), id, keepOutput = deleteFile != true)
    }
  }

  /**
   * The React context is preferred, with the current activity as a fallback. Either way the
   * application context is returned, so the engine never holds an activity.
   */
  private fun requireAppContext(): Context =
    (appContext.reactContext ?: appContext.currentActivity)?.applicationContext
      ?: throw IllegalStateException("Android context is not available")
}
