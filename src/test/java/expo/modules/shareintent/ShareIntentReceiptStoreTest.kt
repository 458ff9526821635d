/*
 * Exercises ShareIntentReceiptStore on a TemporaryFolder: stageImage begins a one-file batch,
 * copies three bytes and commits its JSON, and the tests then read, acknowledge and release it,
 * push the batch limits, and open image workspaces that ShareOwnedImageOutput writes into.
 * Failures are compared by the IOException message thrown.
 */
package expo.modules.shareintent

import expo.modules.imagemanipulator.ShareOwnedImageOutput
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ShareIntentReceiptStoreTest {
  @get:Rule val folder = TemporaryFolder()
  private val root by lazy { folder.newFolder("ShareIntentReceipts") }
  private val store by lazy { ShareIntentReceiptStore(root) }

  /**
   * A block that throws nothing yields null, and a non-IOException fails the cast, so either case
   * ends the test with an exception rather than a message.
   */
  private fun failure(block: () -> Any?) = (runCatching(block).exceptionOrNull() as IOException).message

  // Linux's record of the file locks, as another process meets them.
  private fun lockedBySystem(file: File) = File("/proc/locks").readLines().any { ":${Files.getAttribute(file.toPath(), "unix:ino")} " in it }

  private fun stageImage(): String {
    val id = UUID.randomUUID().toString()
    store.begin(id, "chat", 1, 1).use { batch ->
      batch.copy(0, "png".byteInputStream(), 100, {})
      batch.commit("{\"receiptId\":\"$id\"}")
    }
    return id
  }

  @Test
  fun committedBatchIsReadUntilAcknowledged() {
    val id = stageImage()
    assertEquals(listOf("{\"receiptId\":\"$id\"}"), store.read())
    assertEquals("png", store.sourceFile(id, 0).readText())
    store.acknowledge(id)
    assertEquals(emptyList<String>(), store.read())
    // Acknowledging removes the receipt from read() but keeps its durable record; the source file
    // goes only with releaseSource.
    assertTrue(store.hasDurable(id))
    store.releaseSource(id)
    assertFalse(store.sourceFile(id, 0).exists())
  }

  @Test
  fun batchLimitsAndCancellation() {
    // The id "x" is rejected as INVALID_RECEIPT while random UUIDs pass, and 17 files exceed the
    // file limit.
    assertEquals("INVALID_RECEIPT", failure { store.begin("x", "chat", 1, 0) })
    assertEquals("FILE_LIMIT", failure { store.begin(UUID.randomUUID().toString(), "chat", 17, 0) })
    val id = UUID.randomUUID().toString()
    store.begin(id, "save", 1, 0).use { batch ->
      assertEquals("FILE_LIMIT", failure { batch.copy(0, ByteArray(11).inputStream(), 10, {}) })
      batch.cancel()
      assertEquals("COPY_CANCELLED", failure { batch.commit("{}") })
    }
    assertEquals(emptyList<String>(), store.read())
    assertFalse(store.hasDurable(id))
  }

  @Test
  fun atMostTwoImageWorkspacesAndOutputOnlyInsideThem() {
    val id = stageImage()
    val first = store.createImageWorkspace(id)
    val second = store.createImageWorkspace(id)
    assertEquals("WORKSPACE_BUSY", failure { store.createImageWorkspace(id) })

    val output = ShareOwnedImageOutput.write(root, first.output.toURI().toString()) { it.write("jpeg".toByteArray()) }
    assertEquals("jpeg", output.readText())
    // The same output cannot be written twice, and a file URI outside root is rejected just the
    // same.
    assertEquals("INVALID_IMAGE_WORKSPACE", failure { ShareOwnedImageOutput.write(root, first.output.toURI().toString()) {} })
    assertEquals("INVALID_IMAGE_WORKSPACE", failure { ShareOwnedImageOutput.resolve(root, "file://" + folder.root.path + "/image.jpg") })
    assertTrue(lockedBySystem(File(first.output.parentFile, ".lock")))
    assertEquals("IMAGE_WORKSPACE_LIMIT", failure {
      ShareOwnedImageOutput.write(root, second.output.toURI().toString()) { it.write(ByteArray(ShareOwnedImageOutput.MAX_BYTES.toInt() + 1)) }
    })
    // An oversized write fails with IMAGE_WORKSPACE_LIMIT and leaves no output file behind.
    assertFalse(second.output.exists())

    store.releaseImageWorkspace(first.id)
    store.createImageWorkspace(id)
  }
}
