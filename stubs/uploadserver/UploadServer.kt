// Stand-in for the upload backend: a small HTTP server on this machine that keeps the bytes of each
// request it gets and answers [status] with a body computed from them ({"bytes": n, "sha256": hex}),
// after [replyDelayMs]. The example starts one with its `upload-server [status] [delayMs]` act, on port 8787.
package uploadserver

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections

class UploadServer(private val status: Int = 200, private val replyDelayMs: Long = 0, port: Int = 0) : AutoCloseable {
  /** The bodies received, in order. */
  val received: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    createContext("/") { exchange ->
      val bytes = exchange.requestBody.readBytes()
      received += bytes
      Thread.sleep(replyDelayMs)
      val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
      val answer = "{\"bytes\":${bytes.size},\"sha256\":\"$digest\"}".toByteArray()
      exchange.sendResponseHeaders(status, answer.size.toLong())
      exchange.responseBody.use { it.write(answer) }
    }
    executor = java.util.concurrent.Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    start()
  }

  val url: String
    get() = "http://127.0.0.1:${server.address.port}/upload"

  override fun close() = server.stop(0)
}
