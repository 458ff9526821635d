/*
 * Tests the NetworkDiagnostics module and the modules grouped with it. A header guard on transient
 * WebSocket setup removes its marker header, refuses any marker value other than "1" without
 * sending a request, and fails a setup that never gets an answer at a deadline. Network state
 * queries answer from the simulated device: transport hint, Wi-Fi SSID once permissions and a
 * location exist, and VPN status. The ClientPerformance snapshot gives each memory figure or a
 * reason it is missing. LanDiscovery returns each answering device once.
 */
package expo.modules.networkdiagnostics

import com.syvero.claw.example.AppSession
import com.syvero.claw.example.Device
import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ztlb.ZtlbResponder

@RunWith(RobolectricTestRunner::class)
class NetworkDiagnosticsTest {
  private val app = AppSession()

  @Test
  fun guardStripsTheMarkerAndRefusesOtherPolicies() {
    assertEquals(true, app.call("NetworkDiagnostics", "installTransientWebSocketSetupGuard"))
    val marker = TransientWebSocketSetupInterceptor.HEADER
    // The marker header is removed before the request goes out, so the server sees only X-Other,
    // with or without the marker.
    assertEquals("open; the server saw headers [X-Other]", app.run("websocket {\"$marker\": \"1\", \"X-Other\": \"a\"}"))
    assertEquals("open; the server saw headers [X-Other]", app.run("websocket {\"X-Other\": \"b\"}"))
    // A marker value of "2" fails with the unsupported policy error, and no request reaches the
    // server.
    assertEquals(
      "failed: Unsupported transient WebSocket setup policy; the server saw headers none (no request)",
      app.run("websocket {\"$marker\": \"2\"}"),
    )
  }

  @Test
  fun setupThatNeverAnswersIsCutAtTheDeadline() {
    // Deadlines of this executor fire after 200 ms instead of 15 s.
    val fast = object : ScheduledThreadPoolExecutor(1) {
      // Every scheduled deadline fires after 200 ms, whatever delay the interceptor asks for.
      override fun schedule(command: Runnable, delay: Long, unit: TimeUnit) = super.schedule(command, 200, TimeUnit.MILLISECONDS)
    }
    // The socket listens but never replies, so the setup request waits until the deadline cuts it.
    ServerSocket(0).use { silent ->
      val client = OkHttpClient.Builder().addInterceptor(TransientWebSocketSetupInterceptor(fast)).build()
      val request = Request.Builder().url("http://127.0.0.1:${silent.localPort}/")
        .header(TransientWebSocketSetupInterceptor.HEADER, "1").build()
      val started = System.currentTimeMillis()
      val error = runCatching { client.newCall(request).execute() }.exceptionOrNull()
      assertTrue(error is IOException)
      // The call must fail with an IOException well within 5 s, which shows the 200 ms deadline
      // ended it.
      assertTrue(System.currentTimeMillis() - started < 5_000)
    }
  }

  @Test
  fun networkStateAnswersFromTheDevice() {
    Device.network(app.application, "wifi", "Office", "192.168.1.20")
    // Both a Wi-Fi network and a cellular network are present; the hint below reports Wi-Fi as the
    // transport with both active.
    Device.network(app.application, "cellular")
    assertEquals("inactive", (app.call("NetworkDiagnostics", "getVpnStatus") as Map<*, *>)["state"])
    val hint = app.call("NetworkDiagnostics", "getTransportHint") as Map<*, *>
    assertEquals(listOf("wifi", true, true, "192.168.1.20"), listOf(hint["transport"], hint["wifiActive"], hint["cellularActive"], hint["wifiIpv4"]))
    // Without location and Wi-Fi permissions and a device location, getCurrentWifi resolves null.
    assertNull(app.call("NetworkDiagnostics", "getCurrentWifi"))
    Device.grant(app.application, listOf("ACCESS_FINE_LOCATION", "ACCESS_WIFI_STATE", "ACCESS_NETWORK_STATE"))
    Device.location(app.application, 1.0, 2.0)
    // The SSID is returned inside double quotes.
    assertEquals("\"Office\"", (app.call("NetworkDiagnostics", "getCurrentWifi") as Map<*, *>)["ssid"])
    // Adding a VPN network turns the VPN status from inactive to active.
    Device.network(app.application, "vpn")
    assertEquals("active", (app.call("NetworkDiagnostics", "getVpnStatus") as Map<*, *>)["state"])
  }

  @Test
  fun snapshotGivesFiguresOrReasons() {
    val snapshot = app.call("ClientPerformance", "snapshot") as Map<*, *>
    assertEquals("android", snapshot["platform"])
    val reasons = snapshot["unavailableReasons"] as List<*>
    for ((key, reason) in listOf("processPssBytes" to "process_pss_unavailable", "javaHeapUsedBytes" to "java_heap_unavailable")) {
      // For each figure exactly one holds: it is positive, or its reason is listed; the != works
      // as an exclusive or.
      assertTrue(key, (snapshot[key] as? Double ?: 0.0) > 0 != reason in reasons)
    }
  }

  @Test
  fun discoveryFindsEachAnsweringDeviceOnce() {
    // With no responder, discovery ends empty when its 500 ms window closes.
    assertEquals(emptyList<Any>(), app.call("LanDiscovery", "discover", 500.0))
    // SN1 answers twice on port 8080, yet the result lists it once, next to SN2.
    ZtlbResponder(listOf("SN1" to 8080, "SN1" to 8080, "SN2" to 9090)).use {
      val found = (app.call("LanDiscovery", "discover", 1500.0) as List<*>).sortedBy { (it as Map<*, *>)["sn"] as String }
      assertEquals(listOf(
        mapOf("sn" to "SN1", "host" to "127.0.0.1", "port" to 8080),
        mapOf("sn" to "SN2", "host" to "127.0.0.1", "port" to 9090),
      ), found)
    }
    // With echoNonce = false the answers are ignored, so nothing is found.
    ZtlbResponder(listOf("SN3" to 1), echoNonce = false).use {
      assertEquals(emptyList<Any>(), app.call("LanDiscovery", "discover", 500.0))
    }
  }
}
