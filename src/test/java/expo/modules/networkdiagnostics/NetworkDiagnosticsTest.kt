package expo.modules.networkdiagnostics

import com.facebook.react.modules.websocket.WebSocketModule
import com.syvero.claw.example.AppSession
import com.syvero.claw.example.Device
import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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

  private fun open(server: MockWebServer, headers: Map<String, String>): Any {
    val outcome = LinkedBlockingQueue<Any>()
    WebSocketModule.connect(server.url("/").toString(), headers, object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) { outcome.put("open") }
      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { outcome.put(t) }
    })
    return outcome.poll(10, TimeUnit.SECONDS)!!
  }

  @Test
  fun guardStripsTheMarkerAndRefusesOtherPolicies() {
    assertEquals(true, app.call("NetworkDiagnostics", "installTransientWebSocketSetupGuard"))
    MockWebServer().use { server ->
      repeat(2) { server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {})) }
      assertEquals("open", open(server, mapOf(TransientWebSocketSetupInterceptor.HEADER to "1", "X-Other" to "a")))
      val guarded = server.takeRequest()
      assertNull(guarded.getHeader(TransientWebSocketSetupInterceptor.HEADER))
      assertEquals("a", guarded.getHeader("X-Other"))
      assertEquals("open", open(server, mapOf("X-Other" to "b")))
      assertEquals("b", server.takeRequest().getHeader("X-Other"))
      val refused = open(server, mapOf(TransientWebSocketSetupInterceptor.HEADER to "2")) as IOException
      assertEquals("Unsupported transient WebSocket setup policy", refused.message)
      assertEquals(2, server.requestCount)
    }
  }

  @Test
  fun setupThatNeverAnswersIsCutAtTheDeadline() {
    // Deadlines of this executor fire after 200 ms instead of 15 s.
    val fast = object : ScheduledThreadPoolExecutor(1) {
      override fun schedule(command: Runnable, delay: Long, unit: TimeUnit) = super.schedule(command, 200, TimeUnit.MILLISECONDS)
    }
    ServerSocket(0).use { silent ->
      val client = OkHttpClient.Builder().addInterceptor(TransientWebSocketSetupInterceptor(fast)).build()
      val request = Request.Builder().url("http://127.0.0.1:${silent.localPort}/")
        .header(TransientWebSocketSetupInterceptor.HEADER, "1").build()
      val started = System.currentTimeMillis()
      val error = runCatching { client.newCall(request).execute() }.exceptionOrNull()
      assertTrue(error is IOException)
      assertTrue(System.currentTimeMillis() - started < 5_000)
    }
  }

  @Test
  fun networkStateAnswersFromTheDevice() {
    Device.network(app.application, "wifi", "Office", "192.168.1.20")
    Device.network(app.application, "cellular")
    assertEquals("inactive", (app.call("NetworkDiagnostics", "getVpnStatus") as Map<*, *>)["state"])
    val hint = app.call("NetworkDiagnostics", "getTransportHint") as Map<*, *>
    assertEquals(listOf("wifi", true, true, "192.168.1.20"), listOf(hint["transport"], hint["wifiActive"], hint["cellularActive"], hint["wifiIpv4"]))
    assertNull(app.call("NetworkDiagnostics", "getCurrentWifi"))
    Device.grant(app.application, listOf("ACCESS_FINE_LOCATION", "ACCESS_WIFI_STATE", "ACCESS_NETWORK_STATE"))
    Device.location(app.application, 1.0, 2.0)
    assertEquals("\"Office\"", (app.call("NetworkDiagnostics", "getCurrentWifi") as Map<*, *>)["ssid"])
    Device.network(app.application, "vpn")
    assertEquals("active", (app.call("NetworkDiagnostics", "getVpnStatus") as Map<*, *>)["state"])
  }

  @Test
  fun snapshotGivesFiguresOrReasons() {
    val snapshot = app.call("ClientPerformance", "snapshot") as Map<*, *>
    assertEquals("android", snapshot["platform"])
    val reasons = snapshot["unavailableReasons"] as List<*>
    for ((key, reason) in listOf("processPssBytes" to "process_pss_unavailable", "javaHeapUsedBytes" to "java_heap_unavailable")) {
      assertTrue(key, (snapshot[key] as? Double ?: 0.0) > 0 != reason in reasons)
    }
  }

  @Test
  fun discoveryFindsEachAnsweringDeviceOnce() {
    assertEquals(emptyList<Any>(), app.call("LanDiscovery", "discover", 500.0))
    ZtlbResponder(listOf("SN1" to 8080, "SN1" to 8080, "SN2" to 9090)).use {
      val found = (app.call("LanDiscovery", "discover", 1500.0) as List<*>).sortedBy { (it as Map<*, *>)["sn"] as String }
      assertEquals(listOf(
        mapOf("sn" to "SN1", "host" to "127.0.0.1", "port" to 8080),
        mapOf("sn" to "SN2", "host" to "127.0.0.1", "port" to 9090),
      ), found)
    }
    ZtlbResponder(listOf("SN3" to 1), echoNonce = false).use {
      assertEquals(emptyList<Any>(), app.call("LanDiscovery", "discover", 500.0))
    }
  }
}
