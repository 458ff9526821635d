/*
 * Exposes an async "discover" function to JavaScript that finds devices on the local network over
 * UDP. It sends one probe carrying a random nonce to port 19999, then collects replies until
 * timeoutMs has passed. A reply is kept only if it has the right prefix, a matching nonce and a
 * non-empty device_sn. The result is one map per serial, with sn, host and port; on any error, it
 * returns whatever was collected before the error.
 */
package expo.modules.landiscovery

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.UUID
import org.json.JSONObject

class LanDiscoveryModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("LanDiscovery")

        AsyncFunction("discover") { timeoutMs: Int ->
            discover(timeoutMs)
        }
    }

    private fun discover(timeoutMs: Int): List<Map<String, Any?>> {
        var socket: DatagramSocket? = null
        // Keyed by serial, so a later reply from the same device overwrites an earlier one.
        val found = HashMap<String, Map<String, Any?>>()
        try {
            socket = DatagramSocket()
            socket.broadcast = true
            // A short receive timeout lets the loop re-check the deadline, so the total wait can
            // overrun timeoutMs by up to about 200 ms.
            socket.soTimeout = 200
            val nonce = UUID.randomUUID().toString()
            val payload = JSONObject()
                .put("type", "discover")
                .put("app_id", "syvero")
                .put("nonce", nonce)
                .toString()
            val message = MAGIC + payload.toByteArray(Charsets.UTF_8)
            // The destination is the system property if set, or the limited broadcast address
            // otherwise.
            val packet = DatagramPacket(message, message.size, InetAddress.getByName(System.getProperty(ADDRESS_PROPERTY, "255.255.255.255")), PORT)
            socket.send(packet)

            // A timeoutMs of 0 or less skips the loop and returns an empty list.
            val deadline = System.currentTimeMillis() + timeoutMs
            val buffer = ByteArray(2048)
            while (System.currentTimeMillis() < deadline) {
                val response = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(response)
                } catch (e: SocketTimeoutException) {
                    continue
                }
                // A reply is the MAGIC prefix followed by a JSON payload.
                val length = response.length
                // The reply must carry at least one byte after the 4-byte prefix.
                if (length <= MAGIC.size) continue
                if (!(buffer[0] == MAGIC[0] && buffer[1] == MAGIC[1] && buffer[2] == MAGIC[2] && buffer[3] == MAGIC[3])) {
                    continue
                }
                // Only bytes up to this reply's length are decoded, because the reused buffer may
                // still hold the tail of a longer earlier reply.
                val raw = String(buffer, MAGIC.size, length - MAGIC.size, Charsets.UTF_8)
                val json = try { JSONObject(raw) } catch (e: Exception) { continue }
                if (json.optString("type") != "discover_response") continue
                // Rejects replies to other probes, which carry a different nonce.
                if (json.optString("nonce") != nonce) continue
                val sn = json.optString("device_sn")
                if (sn.isEmpty()) continue
                // A reply with no port gives 0.
                val port = json.optInt("port", 0)
                // The host comes from the packet's source address, not from the JSON.
                val host = response.address?.hostAddress ?: continue
                found[sn] = mapOf("sn" to sn, "host" to host, "port" to port)
            }
        } catch (e: Exception) {
        } finally {
            socket?.close()
        }
        return found.values.toList()
    }

    companion object {
        /** Setting that points discovery at another address than the broadcast one, e.g. 127.0.0.1. */
        const val ADDRESS_PROPERTY = "landiscovery.address"
        private const val PORT = 19999
        private val MAGIC = "ZTLB".toByteArray(Charsets.US_ASCII)
    }
}
