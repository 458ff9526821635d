/*
 * Tests two audio modules through AppSession calls. AudioKeepAlive keeps one foreground
 * notification while any named owner holds it, and it tears the service and notification down only
 * after the last release. OnboardingRealtimeAudio takes Base64 PCM per generation, raises one
 * onPlaybackStarted event, and blocks in finish until the queued audio has played. It also rejects
 * begin with code "background" while the app is in the background.
 */
package expo.modules.audiokeepalive

import android.app.NotificationManager
import android.util.Base64
import com.syvero.claw.example.AppSession
import com.syvero.claw.example.Rejected
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioPlaybackTest {
  /**
   * Each test method runs on its own instance, so each gets a new session with no owners, events
   * or generations left over.
   */
  private val app = AppSession()

  /**
   * The call must throw Rejected; any other exception or a normal return makes the cast fail the
   * test.
   */
  private fun rejection(block: () -> Any?) = (runCatching(block).exceptionOrNull() as Rejected).code

  @Test
  fun keepAliveLastsUntilEveryOwnerReleases() {
    val manager = app.application.getSystemService(NotificationManager::class.java)
    app.call("AudioKeepAlive", "configureNotification", "AI")
    // Two owners each hold the keep-alive; both share the one notification checked below rather
    // than adding a second.
    app.call("AudioKeepAlive", "acquire", "a", "Generating", "Working")
    app.call("AudioKeepAlive", "acquire", "b", "Generating", "Working")
    assertEquals("Working", shadowOf(manager.activeNotifications.single().notification).contentText)
    app.call("AudioKeepAlive", "updateNotification", "Generating", "Almost done")
    assertEquals("Almost done", shadowOf(manager.activeNotifications.single().notification).contentText)
    // Releasing "a" leaves "b" as an owner, so the keep-alive stays active.
    app.call("AudioKeepAlive", "release", "a")
    assertEquals(true, app.call("AudioKeepAlive", "isActive"))
    app.call("AudioKeepAlive", "release", "b")
    assertEquals(false, app.call("AudioKeepAlive", "isActive"))
    // Only after the last owner releases are the foreground service and its notification both
    // gone.
    assertNull(app.service(AiKeepAliveForegroundService::class.java))
    assertEquals(0, manager.activeNotifications.size)
  }

  @Test
  fun realtimePcmPlaysToItsEndAndErrorsAreCoded() {
    val pcm = Base64.encodeToString(ByteArray(4800), Base64.NO_WRAP) // 100 ms at 24 kHz
    app.call("OnboardingRealtimeAudio", "begin", 1.0)
    app.call("OnboardingRealtimeAudio", "awaitStarted", 1.0)
    // An empty string is refused with code "invalid_pcm" before any audio is queued.
    assertEquals("invalid_pcm", rejection { app.call("OnboardingRealtimeAudio", "write", 1.0, "") })
    // Three 100 ms chunks queue 300 ms of audio, and finish must wait for it to play out.
    repeat(3) { app.call("OnboardingRealtimeAudio", "write", 1.0, pcm) }
    val started = System.currentTimeMillis()
    app.call("OnboardingRealtimeAudio", "finish", 1.0)
    // The 250 ms floor is below the 300 ms queued, which leaves room for timing slack while still
    // proving that finish blocks.
    assertTrue(System.currentTimeMillis() - started >= 250)
    // Exactly one event is expected for generation 1, and it is onPlaybackStarted.
    assertEquals(listOf("OnboardingRealtimeAudio.onPlaybackStarted {\"generation\":1}"), app.events)

    app.run("background")
    // While backgrounded, begin for a new generation is rejected with code "background"; after
    // returning to the foreground the same call succeeds.
    assertEquals("background", rejection { app.call("OnboardingRealtimeAudio", "begin", 2.0) })
    app.run("foreground")
    app.call("OnboardingRealtimeAudio", "begin", 2.0)
  }
}
