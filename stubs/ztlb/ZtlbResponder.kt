// Stand-in for the LAN devices that answer discovery: a UDP responder on this machine speaking the
// "ZTLB" protocol of LanDiscoveryModule. Each request ("ZTLB" + {"type":"discover","nonce":..})
// gets one reply per device ("ZTLB" + {"type":"discover_response","nonce":..,"device_sn":..,"port":..}).
// The example starts one with its `lan-device SN:PORT ...` act.
package ztlb

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class ZtlbResponder(
  private val devices: List<Pair<String, Int>>,
  private val echoNonce: Boolean = true,
  address: String = "127.0.0.1",
) : AutoCloseable {
  private val socket = DatagramSocket(null).apply {
    reuseAddress = true
    bind(InetSocketAddress(InetAddress.getByName(address), PORT))
  }
  private val thread = Thread(::serve, "ztlb-responder").apply {
    isDaemon = true
    start()
  }

  private fun serve() {
    val buffer = ByteArray(2048)
    while (!socket.isClosed) {
      val request = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(request)
      } catch (e: Exception) {
        return
      }
      if (request.length <= MAGIC.size || !buffer.copyOf(MAGIC.size).contentEquals(MAGIC)) continue
      val json = runCatching { JSONObject(String(buffer, MAGIC.size, request.length - MAGIC.size)) }.getOrNull()
      if (json?.optString("type") != "discover") continue
      val nonce = if (echoNonce) json.optString("nonce") else "not-" + json.optString("nonce")
      for ((sn, port) in devices) {
        val reply = MAGIC + JSONObject().put("type", "discover_response").put("nonce", nonce)
          .put("device_sn", sn).put("port", port).toString().toByteArray()
        socket.send(DatagramPacket(reply, reply.size, request.socketAddress))
      }
    }
  }

  override fun close() {
    socket.close()
    thread.join()
  }

  companion object {
    const val PORT = 19999
    private val MAGIC = "ZTLB".toByteArray(Charsets.US_ASCII)
  }
}

