/*
 * Tests the MeetingRecordingService recording API from start to final file. A session directory is
 * created under filesDir/MeetingRecordings, and its duration grows with simulated time through
 * pause and resume. Its metadata is rewritten in session.json, and stopping produces an .m4a file.
 * Suspended sessions become recoverable and can be resumed. A boundary suspend seals them, and
 * they can then be finalized or discarded with or without the output file. Because of the
 * RECORD_AUDIO grant, start succeeds unless a test denies the permission first.
 */
package expo.modules.meetingrecordingservice

import android.net.Uri
import com.syvero.claw.example.AppSession
import com.syvero.claw.example.Device
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeetingRecordingTest {
  /**
   * JUnit builds a new instance per test, so each test starts with the microphone granted and its
   * own session.
   */
  private val app = AppSession().also { Device.grant(it.application, listOf("RECORD_AUDIO")) }

  @Suppress("UNCHECKED_CAST")
  private fun call(function: String, vararg args: Any?) = app.call("MeetingRecordingService", function, *args) as Map<String, Any?>

  @Suppress("UNCHECKED_CAST")
  private fun list(function: String) = app.call("MeetingRecordingService", function) as List<Map<String, Any?>>

  /**
   * The status URL points at a file inside the session directory, so its parent is that directory.
   */
  private fun sessionDir(status: Map<String, Any?>) = File(Uri.parse(status["url"] as String).path!!).parentFile!!

  @Test
  fun recordPauseResumeAndStopToAnM4a() {
    val started = call("startRecordingWithMeta", mapOf("title" to "Weekly"))
    assertEquals("native-record-started", started["reason"])
    val dir = sessionDir(started)
    // Session directories sit directly under filesDir/MeetingRecordings.
    assertEquals(File(app.application.filesDir, "MeetingRecordings"), dir.parentFile)
    app.passTime(1200)
    // After 1200 ms of simulated time the duration is positive; another 600 ms must make it
    // larger.
    val first = call("getRecordingStatus")["durationMillis"] as Double
    app.passTime(600)
    assertTrue(call("getRecordingStatus")["durationMillis"] as Double > first)
    assertEquals("native-record-paused", call("pauseRecording")["reason"])
    assertEquals("native-record-resumed", call("resumeRecording")["reason"])
    app.call("MeetingRecordingService", "setSessionMeta", mapOf("title" to "Renamed"))
    // setSessionMeta rewrites the "meta" object in the session's session.json file.
    assertEquals("Renamed", JSONObject(File(dir, "session.json").readText()).getJSONObject("meta").getString("title"))
    // setLiveActivityConfig resolves null.
    assertEquals(null, app.call("MeetingRecordingService", "setLiveActivityConfig", mapOf("a" to 1.0)))

    val stopped = call("stopRecording")
    assertEquals("native-record-stopped", stopped["reason"])
    val m4a = File(Uri.parse(stopped["url"] as String).path!!)
    assertTrue(m4a.name.endsWith(".m4a") && m4a.length() > 0)
    // 1800 ms passed while recording before the pause, so the stopped duration is over 1000 ms.
    assertTrue(stopped["durationMillis"] as Double > 1000)
  }

  @Test
  fun refusedMicrophoneLeavesNoSession() {
    shadowOf(app.application).denyPermissions("android.permission.RECORD_AUDIO")
    // With the permission denied, start fails without creating any session directory; a missing
    // directory counts as zero entries.
    assertTrue(runCatching { call("startRecording") }.isFailure)
    assertEquals(0, File(app.application.filesDir, "MeetingRecordings").list()?.size ?: 0)
  }

  @Test
  fun emptyRecordingAndDiscard() {
    call("startRecording")
    // Stopping with no simulated time passed gives nothing to finalize, so stop reports
    // "native-record-finalize-failed".
    assertEquals("native-record-finalize-failed", call("stopRecording")["reason"])
    val dir = sessionDir(call("startRecording"))
    assertEquals(true, call("discardRecording")["removed"])
    // Discarding deletes the whole session directory.
    assertFalse(dir.exists())
  }

  @Test
  fun suspendedSessionsRecoverFinalizeAndDiscard() {
    call("startRecording")
    app.passTime(1500)
    assertEquals("native-record-suspended", call("suspendRecording")["reason"])
    // A suspended session shows up as exactly one recoverable session, and it is addressed by its
    // id from here on.
    val id = list("listRecoverableSessions").single()["id"] as String
    assertEquals("native-record-recovered", call("resumeRecoverableSession", id)["reason"])
    app.passTime(1500)
    assertEquals("native-record-suspended-boundary", call("suspendRecordingForBoundary")["reason"])
    // A boundary suspend moves the session from the recoverable list to the sealed list.
    assertEquals(emptyList<Any>(), list("listRecoverableSessions"))
    assertEquals(id, list("listSealedRecoverableSessions").single()["id"])

    val finalized = call("finalizeRecoverableSession", id)
    val m4a = File(Uri.parse(finalized["url"] as String).path!!)
    // Two 1500 ms recording spans give 3000 ms in total, so the finalized duration is over 2000
    // ms.
    assertTrue(m4a.exists() && finalized["durationMillis"] as Double > 2000)
    assertEquals(id, list("listFinalizedRecordingStubs").single()["id"])
    // Passing false discards the session but keeps its finalized .m4a.
    assertEquals(true, app.call("MeetingRecordingService", "discardRecoverableSession", id, false))
    assertTrue(m4a.exists())

    call("startRecording")
    app.passTime(1500)
    call("suspendRecording")
    val second = list("listRecoverableSessions").single()["id"] as String
    val output = File(Uri.parse(call("finalizeRecoverableSession", second)["url"] as String).path!!)
    // Passing true also deletes the finalized output file.
    assertEquals(true, app.call("MeetingRecordingService", "discardRecoverableSession", second, true))
    assertFalse(output.exists())
  }
}
