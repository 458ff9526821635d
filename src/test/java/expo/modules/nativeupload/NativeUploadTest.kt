/*
 * Tests the NativeUpload module and the notification modules it is grouped with. An upload streams
 * a picked content source from a byte offset to a local server, resolves with the reply's status
 * and body, and reports progress as events. Failures come back as Rejected errors whose codes
 * separate a source permission error, network failures, and a cancel that arrives from another
 * thread while the upload waits. Further checks cover picked-content prefixes and persistable
 * grants, foreground progress notifications for uploads and downloads, and the backup
 * notification's ongoing and result states.
 */
package expo.modules.nativeupload

import android.app.NotificationManager
import com.syvero.claw.example.AppSession
import com.syvero.claw.example.Device
import com.syvero.claw.example.PickedFiles
import com.syvero.claw.example.Rejected
import java.util.concurrent.Executors
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uploadserver.UploadServer

@RunWith(RobolectricTestRunner::class)
class NativeUploadTest {
  private val app = AppSession()
  /**
   * There are 300,000 bytes following the pattern i mod 251, so a shifted or truncated body would
   * not match byte for byte.
   */
  private val bytes = ByteArray(300_000) { (it % 251).toByte() }

  /**
   * contentLength is the part after the offset; with offset 1000 that is 299,000 bytes.
   */
  private fun options(url: String, source: String, offset: Int = 0) = mapOf(
    "url" to url, "uploadId" to "u1", "sourceUri" to source, "headers" to mapOf("X-Part" to "1"),
    "contentLength" to (bytes.size - offset).toDouble(), "offset" to offset.toDouble(),
  )

  /**
   * The call must throw Rejected, and its error code is returned so tests can compare codes.
   */
  private fun rejection(block: () -> Any?) = (runCatching(block).exceptionOrNull() as Rejected).code

  @Test
  fun uploadSendsTheSourceFromItsOffsetAndResolvesTheReply() {
    val source = PickedFiles.add("clip.bin", bytes).toString()
    UploadServer(201).use { server ->
      val result = app.call("NativeUpload", "startUpload", options(server.url, source, 1000)) as Map<*, *>
      assertEquals(201, result["status"])
      // The server's reply body starts with the count it received, 299,000, which matches
      // contentLength.
      assertTrue((result["body"] as String).startsWith("{\"bytes\":299000,"))
      assertArrayEquals(bytes.copyOfRange(1000, bytes.size), server.received.single())
      // bytesSent in the last event includes the offset, 1000 + 299,000 = 300,000.
      assertTrue(app.events.last(), app.events.last().endsWith("\"bytesSent\":300000}"))
    }
  }

  @Test
  fun uploadErrorsAreClassified() {
    val source = PickedFiles.add("clip.bin", bytes).toString()
    UploadServer().use { server ->
      val denied = PickedFiles.add("denied.bin", bytes).toString()
      // The source added as "denied.bin" is refused with ERR_SOURCE_PERMISSION.
      assertEquals("ERR_SOURCE_PERMISSION", rejection { app.call("NativeUpload", "startUpload", options(server.url, denied)) })
    }
    // The server is closed before use, so its URL refuses connections and the upload fails with
    // ERR_NETWORK.
    val gone = UploadServer().apply { close() }
    assertEquals("ERR_NETWORK", rejection { app.call("NativeUpload", "startUpload", options(gone.url, source)) })
    MockWebServer().use { cut ->
      cut.enqueue(MockResponse().setBody("x".repeat(100_000)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
      assertEquals("ERR_NETWORK", rejection { app.call("NativeUpload", "startUpload", options(cut.url("/upload").toString(), source)) })
    }
    UploadServer(replyDelayMs = 3_000).use { slow ->
      Executors.newSingleThreadScheduledExecutor().schedule({ app.appContext.call("NativeUpload", "cancel", listOf("u1"), NoPromise) }, 500, java.util.concurrent.TimeUnit.MILLISECONDS)
      // The waiting upload then rejects with ERR_CANCELLED instead of resolving with the slow
      // reply.
      assertEquals("ERR_CANCELLED", rejection { app.call("NativeUpload", "startUpload", options(slow.url, source)) })
    }
  }

  @Test
  fun pickedContentPrefixAndGrants() {
    val source = PickedFiles.add("note.txt", "hello world".toByteArray()).toString()
    // The first 5 bytes of the content come back as Base64 text.
    assertEquals("aGVsbG8=", app.call("NativeUpload", "readPickedContentPrefix", source, 5.0))
    assertTrue(runCatching { app.call("NativeUpload", "readPickedContentPrefix", "file:///x", 5.0) }.isFailure)
    assertTrue(runCatching { app.call("NativeUpload", "readPickedContentPrefix", source, 0.0) }.isFailure)
    assertEquals(true, app.call("NativeUpload", "takePersistableGrant", source))
    // Taking a grant adds one persisted URI permission to the content resolver, and releasing it
    // removes that permission.
    assertEquals(1, app.application.contentResolver.persistedUriPermissions.size)
    app.call("NativeUpload", "releasePersistableGrant", source)
    assertEquals(0, app.application.contentResolver.persistedUriPermissions.size)
  }

  @Test
  fun uploadAndDownloadNotificationsShowUpdateAndEnd() {
    val manager = app.application.getSystemService(NotificationManager::class.java)
    for (module in listOf("NativeUpload", "DownloadNotification")) {
      assertEquals(true, app.call(module, "startOrUpdateForeground", "Working", "2 of 5", 40.0, false, "Transfers"))
      // The second call updates the same notification rather than posting another, so exactly one
      // remains.
      assertEquals(true, app.call(module, "startOrUpdateForeground", "Working", "3 of 5", 60.0, false, "Transfers"))
      val notification = manager.activeNotifications.single().notification
      assertEquals("3 of 5", shadowOf(notification).contentText)
      // The progress value 60.0 is stored as the int 60 in the notification's progress extra.
      assertEquals(60, notification.extras.getInt("android.progress"))
      app.call(module, "stopForeground")
      assertEquals(0, manager.activeNotifications.size)
    }
  }

  @Test
  fun backupNotificationProgressResultAndPermission() {
    val manager = app.application.getSystemService(NotificationManager::class.java)
    // Without POST_NOTIFICATIONS, startOrUpdate returns false and shows nothing.
    assertEquals(false, app.call("BackupNotification", "startOrUpdate", "Backing up", "3 photos", "Backup", 10.0, false, "Backup"))
    Device.grant(app.application, listOf("POST_NOTIFICATIONS"))
    assertEquals(true, app.call("BackupNotification", "startOrUpdate", "Backing up", "3 photos", "Backup", 10.0, false, "Backup"))
    assertEquals(true, app.call("BackupNotification", "isActive"))
    // The public version, shown on a locked screen, carries the third argument "Backup" as its
    // text.
    assertEquals("Backup", shadowOf(manager.activeNotifications.single().notification.publicVersion).contentText)
    assertEquals(true, app.call("BackupNotification", "endOngoing"))
    // endOngoing clears the ongoing state and its notification together.
    assertEquals(listOf(false, 0), listOf(app.call("BackupNotification", "isActive"), manager.activeNotifications.size))
    app.call("BackupNotification", "startOrUpdate", "Backing up", "3 photos", "Backup", 20.0, false, "Backup")
    // showResult replaces the ongoing notification, so the backup is no longer active and only the
    // result notification is left.
    assertEquals(true, app.call("BackupNotification", "showResult", "Done", "3 photos saved", "Backup done", "Results"))
    assertEquals(false, app.call("BackupNotification", "isActive"))
    val result = manager.activeNotifications.single()
    assertEquals(28442, result.id)
    // Tapping the result opens MainActivity.
    val tap = shadowOf(result.notification.contentIntent).savedIntent
    assertEquals("com.syvero.claw.global.MainActivity", tap.component?.className)
    assertEquals(true, app.call("BackupNotification", "clearAll"))
    assertEquals(0, manager.activeNotifications.size)
  }

  /**
   * Discards both outcomes; it is only used for the cancel call above.
   */
  private object NoPromise : expo.modules.kotlin.Promise {
    override fun resolve(value: Any?) = Unit
    override fun reject(code: String, message: String?, cause: Throwable?) = Unit
  }
}
