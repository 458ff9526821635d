/*
 * Feeds share intents to ExpoShareIntentSingleton under Robolectric and checks what comes out: the
 * pending intent for text, the change notice sent to its changed callback, the receipt JSON
 * written under filesDir for files, and the codes from consumeError. A receipt's id also travels
 * through the activity's saved state, which lets a later capture reuse it.
 */
package expo.modules.shareintent

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.syvero.claw.example.AppSession
import com.syvero.claw.example.PickedFiles
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ShareIntakeTest {
  private val app = AppSession()
  /**
   * A getter, so each access asks the singleton for the store of this test's application rather
   * than keeping one from construction.
   */
  private val store get() = ExpoShareIntentSingleton.store(app.application)

  @Before
  fun forgetTheEarlierTestsApplication() {
    // The singleton lives as long as the process; each test has its own application and files.
    ReflectionHelpers.setField(ExpoShareIntentSingleton, "receiptStore", null)
    ReflectionHelpers.setField(ExpoShareIntentSingleton, "registered", false)
  }

  /**
   * One uri gives ACTION_SEND with a single EXTRA_STREAM; two or more give ACTION_SEND_MULTIPLE
   * with an ArrayList, always with read permission granted.
   */
  private fun share(vararg uris: Uri) = Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE).apply {
    type = "image/png"
    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    if (uris.size == 1) putExtra(Intent.EXTRA_STREAM, uris[0]) else putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris.toList()))
  }

  private fun awaitChange(block: () -> Unit): String {
    val changes = java.util.concurrent.LinkedBlockingQueue<String>()
    ExpoShareIntentSingleton.changed = { changes.put(it) }
    block()
    // The callback is set before block runs, so a notice fired during it is not lost; poll returns
    // null after 15 seconds, and the !! turns that into a test failure.
    return changes.poll(15, java.util.concurrent.TimeUnit.SECONDS)!!
  }

  @Test
  fun textIsPendingAndFilesAreStagedAsReceipts() {
    ExpoShareIntentSingleton.capture(app.application, Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"))
    assertTrue(ExpoShareIntentSingleton.isPending)
    assertEquals("hi", ExpoShareIntentSingleton.intent!!.getStringExtra(Intent.EXTRA_TEXT))

    val uri = PickedFiles.add("photo.png", ByteArray(2048) { 7 })
    val change = JSONObject(awaitChange { ExpoShareIntentSingleton.capture(app.application, share(uri), app.activity) })
    val id = change.getString("receiptId")
    val file = JSONObject(File(app.application.filesDir, "ShareIntentReceipts/inbox/$id.json").readText()).getJSONArray("files").getJSONObject(0)
    assertEquals(listOf("photo.png", "image/png", 2048), listOf(file.getString("fileName"), file.getString("mimeType"), file.getInt("size")))
    assertEquals(2048L, File(Uri.parse(file.getString("path")).path!!).length())

    // A recreated activity with the saved state reuses the receipt instead of staging again.
    val saved = Bundle().apply { app.controller.saveInstanceState(this) }
    // Checked first, since the reuse below depends on this key holding the staged id.
    assertEquals(id, saved.getString("expo.shareintent.receipt"))
    ExpoShareIntentSingleton.capture(app.application, share(uri), null, saved)
    assertEquals(null, ExpoShareIntentSingleton.consumeError())
    assertEquals(1, store.read().size)
  }

  @Test
  fun tooManyFilesAndASlowMetadataQueryFail() {
    // 0..16 makes 17 files, which the capture rejects with FILE_LIMIT.
    val uris = (0..16).map { PickedFiles.add("f$it.png", ByteArray(10)) }.toTypedArray()
    awaitChange { ExpoShareIntentSingleton.capture(app.application, share(*uris)) }
    assertEquals("FILE_LIMIT", ExpoShareIntentSingleton.consumeError())
    awaitChange { ExpoShareIntentSingleton.capture(app.application, share(PickedFiles.add("slow.png", ByteArray(10)))) }
    assertEquals("METADATA_TIMEOUT", ExpoShareIntentSingleton.consumeError())
  }
}
