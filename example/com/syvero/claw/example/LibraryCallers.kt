package com.syvero.claw.example

import android.content.Intent
import expo.modules.imagemanipulator.ShareOwnedImageOutput
import expo.modules.medialibrary.MediaLibraryObserverLifecycle
import expo.modules.shareintent.ExpoShareIntentSingleton
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Plays the libraries that call the share intake, receipt store, image output and media observer. */
class LibraryCallers(private val app: AppSession) {
  private val store get() = ExpoShareIntentSingleton.store(app.application)
  private val counts = mutableMapOf<Int, Int>()
  private val observers = mutableMapOf<Int, () -> Unit>()
  private val media = MediaLibraryObserverLifecycle<() -> Unit>()

  fun run(act: String, args: List<String>): String = when (act) {
    // As expo-share-intent does when MainActivity receives a share: text, or files of another app.
    "share" -> {
      val changes = LinkedBlockingQueue<String>()
      ExpoShareIntentSingleton.changed = { changes.put(it) }
      val intent = if (args[0] == "text") {
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, args[1])
      } else {
        val uris = args.map { PickedFiles.add(it, File(it).takeIf(File::isFile)?.readBytes() ?: it.toByteArray()) }
        Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
      }
      ExpoShareIntentSingleton.capture(app.application, intent, app.activity)
      if (args[0] == "text") "pending text: ${ExpoShareIntentSingleton.intent?.getStringExtra(Intent.EXTRA_TEXT)}"
      else "changed ${changes.poll(15, TimeUnit.SECONDS)}; error ${ExpoShareIntentSingleton.consumeError()}"
    }
    "receipts" -> store.read().joinToString("\n")
    "acknowledge" -> "acknowledged".also { store.acknowledge(receipt(args[0])) }
    // As expo-image-manipulator does for a shared image: a workspace, then its output written.
    "image-output" -> {
      val workspace = store.createImageWorkspace(receipt(args[0]))
      val root = File(app.application.filesDir, "ShareIntentReceipts")
      val output = ShareOwnedImageOutput.write(root, workspace.output.toURI().toString()) { it.write(args[1].toByteArray()) }
      "wrote ${output.length()} bytes to $output (workspace ${workspace.id})"
    }
    // As expo-media-library does: counts per media type, observers that fire on a change.
    "media" -> when (args[0]) {
      "start" -> "started".also {
        media.start {
          MediaLibraryObserverLifecycle.Source(
            listOf(1, 3), { onChange -> onChange }, { type, observer -> observers[type] = observer },
            { observer -> observers.values.remove(observer) }, { counts[it] ?: 0 }, { println("media library changed") },
          )
        }
      }
      "set" -> "count set".also {
        val type = args[1].toDouble().toInt()
        counts[type] = args[2].toDouble().toInt()
        observers[type]?.invoke()
      }
      "stop" -> "stopped".also { media.stop() }
      else -> "destroyed".also { media.destroy() }
    }
    else -> "unknown command: $act"
  }

  /** A receipt id, or "last" for the newest receipt in the inbox. */
  private fun receipt(id: String) = if (id == "last") JSONObject(store.read().last()).getString("receiptId") else id
}
