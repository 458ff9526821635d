/*
 * Tests the Peergine module's connection, tunnel and login calls. start needs a nodeId and raises
 * onConnected with a generation, and a second start is rejected while one is running. Tunnels map
 * a peer to a local port on 127.0.0.1. Each new login attempt reconnects with the next generation.
 * stop disconnects with reason "manual" and returns the status to idle. Events come from other
 * threads, so awaitEvent polls while simulated time passes.
 */
package expo.modules.peergine

import com.syvero.claw.example.AppSession
import com.syvero.claw.example.Rejected
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeergineTest {
  private val app = AppSession()

  private fun call(function: String, vararg args: Any?) = app.call("Peergine", function, *args)

  /**
   * Polls up to 200 times, passing 10 ms of simulated time each round; the list is copied before
   * each scan, and the test fails listing all events if none match.
   */
  private fun awaitEvent(prefix: String): String {
    repeat(200) {
      ArrayList(app.events).firstOrNull { it.startsWith("Peergine.$prefix") }?.let { return it }
      app.passTime(10)
    }
    throw AssertionError("no $prefix in ${app.events}")
  }

  @Test
  fun tunnelLifecycle() {
    // A start with no nodeId fails with the message "nodeId is required".
    assertEquals("nodeId is required", runCatching { call("start", mapOf<String, Any?>()) }.exceptionOrNull()?.message)
    call("start", mapOf("nodeId" to "n1"))
    assertEquals("Peergine.onConnected {\"generation\":1}", awaitEvent("onConnected"))
    assertEquals("connected", call("getStatus"))
    // A second start while connected is rejected.
    assertTrue(runCatching { call("start", mapOf("nodeId" to "n1")) }.exceptionOrNull() is Rejected)

    call("addTunnel", mapOf("peerId" to "p1", "localPort" to 7000.0, "remotePort" to 22.0))
    assertEquals("Peergine.onTunnelReady {\"tunnelName\":\"p1\",\"clientAddr\":\"127.0.0.1:7000\"}", awaitEvent("onTunnelReady"))
    assertEquals(mapOf("online" to true, "ip" to "127.0.0.1", "port" to 7000), call("getPeerInfo", "p1"))
    // An unknown peer reports offline, with an empty address and port 0.
    assertEquals(mapOf("online" to false, "ip" to "", "port" to 0), call("getPeerInfo", "p2"))
    assertEquals(0, call("setChannelMode", "p1", 2.0))

    // beginLoginAttempt returns the generation current at the call (1), and the reconnect that
    // follows raises generation 2.
    assertEquals(mapOf("ret" to 0, "generation" to 1), call("beginLoginAttempt"))
    awaitEvent("onConnected {\"generation\":2")
    // claimOrBeginLoginAttempt with 1.0 returns generation 2 and claimed = 1.
    assertEquals(mapOf("ret" to 0, "generation" to 2, "claimed" to 1), call("claimOrBeginLoginAttempt", 1.0))
    assertEquals(0, call("loginNow"))
    // loginNow also reconnects, so the login generation reaches 3.
    awaitEvent("onConnected {\"generation\":3")
    assertEquals(3, call("getLoginGeneration"))
    assertEquals(0, call("getLoginStatus"))

    call("removeTunnel", mapOf("peerId" to "p1", "localPort" to 7000.0))
    awaitEvent("onTunnelClosed {\"tunnelName\":\"p1\"")
    call("stop")
    awaitEvent("onDisconnected {\"reason\":\"manual\"}")
    assertEquals("idle", call("getStatus"))
    // After stop, loginNow returns -1.
    assertEquals(-1, call("loginNow"))
  }
}
