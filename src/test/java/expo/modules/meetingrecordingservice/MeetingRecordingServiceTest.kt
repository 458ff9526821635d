/*
 * Tests the MeetingRecordingService module together with its foreground service. start brings up
 * the service with a custom notification layout showing the title and status. The notification's
 * pause and resume intents change the recording engine's state, and stop ends the service and
 * clears its notification. The intents travel through Android's startService, so app.settle() must
 * run before the new state can be read back through the module.
 */
package expo.modules.meetingrecordingservice

import android.app.NotificationManager
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import com.syvero.claw.example.AppSession
import com.syvero.claw.example.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeetingRecordingServiceTest {
  @Test
  fun startShowsTheNotificationLayoutAndStopEndsTheService() {
    val app = AppSession()
    // start returns {"running": true} once the foreground service is up; the service is then
    // looked up by class.
    assertEquals(mapOf("running" to true), app.call("MeetingRecordingService", "start", "Weekly sync", "Recording"))
    val service = app.service(MeetingRecordingForegroundService::class.java)!!
    val notification = shadowOf(service).lastForegroundNotification
    // The notification uses RemoteViews, so its content view is inflated into a FrameLayout to
    // read the title and status TextViews.
    val view = notification.contentView.apply(app.application, FrameLayout(app.application))
    assertEquals("Weekly sync", view.findViewById<TextView>(R.id.meeting_recording_notification_title).text)
    assertEquals("Recording", view.findViewById<TextView>(R.id.meeting_recording_notification_status).text)
    assertEquals(true, app.call("MeetingRecordingService", "isRunning"))
    // assertActive echoes the phase string it was given next to active = true.
    assertEquals(mapOf("active" to true, "phase" to "x"), app.call("MeetingRecordingService", "assertActive", "x"))

    // The notification's pause and resume actions reach the engine through the service.
    Device.grant(app.application, listOf("RECORD_AUDIO"))
    app.call("MeetingRecordingService", "startRecording")
    for ((action, state) in listOf(MeetingRecordingForegroundService.ACTION_PAUSE to "paused", MeetingRecordingForegroundService.ACTION_RESUME to "recording")) {
      app.application.startService(Intent(app.application, MeetingRecordingForegroundService::class.java).setAction(action))
      // The intent is delivered asynchronously, so the session settles before the status is read.
      app.settle()
      assertEquals(state, (app.call("MeetingRecordingService", "getRecordingStatus") as Map<*, *>)["state"])
    }
    // The recording is discarded before stop, so the service ends with no live recording left
    // behind.
    app.call("MeetingRecordingService", "discardRecording")

    assertEquals(mapOf("running" to false), app.call("MeetingRecordingService", "stop"))
    assertNull(app.service(MeetingRecordingForegroundService::class.java))
    // The static isRunning flag is false as well as the service instance being gone.
    assertFalse(MeetingRecordingForegroundService.isRunning)
    assertEquals(0, app.application.getSystemService(NotificationManager::class.java).activeNotifications.size)
  }
}
