/*
 * Takes Android share and view intents, keeps plain-text shares as a pending intent, and copies
 * shared files into a receipt store on a background thread. capture is the entry point: it pulls
 * URIs through fileUris, handles text and restored activities itself, and otherwise queues prepare
 * on one worker thread. prepare checks each source's provider and grant, reads its name and MIME
 * type under a five-second watchdog, copies each file into a batch and commits JSON metadata.
 * Success and failure both reach the host through changed, and a failure code waits in lastError
 * until consumeError reads it. Receipt ids are tracked per activity and written into saved state,
 * so a recreated activity reuses its id instead of copying again.
 */
package expo.modules.shareintent

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Parcelable
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import expo.modules.core.interfaces.SingletonModule
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object ExpoShareIntentSingleton : SingletonModule {
    /**
     * Bundle key that holds an activity's receipt id across recreation; capture reads it back from
     * restoredActivity.
     */
    private const val STATE_ID = "expo.shareintent.receipt"

    override fun getName() = "ExpoShareIntent"

    /**
     * Set only on the plain-text path of capture; the file path never touches intent or isPending.
     */
    var intent: Intent? = null
    var isPending = false
    var started: (() -> Unit)? = null
    /**
     * Receives JSON strings: only schemaVersion on failure, and also receiptId after a commit; it
     * may run on the worker thread.
     */
    var changed: ((String) -> Unit)? = null
    private var receiptStore: ShareIntentReceiptStore? = null
    private var registered = false
    private var lastError: String? = null
    /**
     * Weak keys let destroyed activities be collected; access is guarded by the map's own monitor,
     * not the object's.
     */
    private val arrivals = WeakHashMap<Activity, String>()
    /**
     * One worker with at most 64 waiting tasks; when the queue is full, execute throws and capture
     * reports INBOX_FULL.
     */
    private val queue = ThreadPoolExecutor(
        1,
        1,
        0,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(64),
    )
    /**
     * Daemon thread that only fires timeouts, so it never keeps the process alive.
     */
    private val watchdog = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "share-metadata-watchdog").apply { isDaemon = true }
    }

    /**
     * Builds the store lazily under filesDir/ShareIntentReceipts; later context arguments are
     * ignored once it exists, and the lock lets the main thread and the worker share one instance.
     */
    @Synchronized
    fun store(context: Context) = receiptStore ?: ShareIntentReceiptStore(
        File(context.filesDir, "ShareIntentReceipts"),
    ).also { receiptStore = it }

    @Synchronized
    fun register(context: Context) {
        if (registered) return
        // If the context does not give an Application, registered stays false, so a later call
        // tries again.
        val application = context.applicationContext as? Application ?: return
        registered = true
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            // Saving the id lets a recreated activity pass it back to capture, which then skips a
            // second copy.
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                synchronized(arrivals) { arrivals[activity]?.let { outState.putString(STATE_ID, it) } }
            }
            override fun onActivityDestroyed(activity: Activity) {
                synchronized(arrivals) { arrivals.remove(activity) }
            }
        })
    }

    /**
     * Returns null when the intent carries no files: unknown action, SEND without a stream, or
     * VIEW without a type or with non-content data. Malformed stream extras throw IOException
     * instead.
     */
    fun fileUris(incoming: Intent): List<Uri>? {
        return when (incoming.action) {
            Intent.ACTION_SEND -> stream(incoming)?.let(::listOf)
            Intent.ACTION_SEND_MULTIPLE -> streams(incoming)
            Intent.ACTION_VIEW -> {
                if (incoming.type.isNullOrBlank()) null
                else incoming.data?.takeIf { it.scheme == "content" }?.let(::listOf)
            }
            else -> null
        }
    }

    /**
     * Accepts a URI only if it is content with an authority, the intent granted read access, the
     * provider belongs to another app's uid, and this process really holds read permission. URIs
     * from this app's own providers are refused.
     */
    fun authorizedSource(context: Context, uri: Uri, flags: Int): Boolean {
        if (uri.scheme != "content" || uri.authority.isNullOrBlank()) return false
        // Parsed as (flags and READ) == 0, so any intent without the read grant flag fails here.
        if (flags and Intent.FLAG_GRANT_READ_URI_PERMISSION == 0) return false
        val owner = context.packageManager.resolveContentProvider(uri.authority!!, 0)
            ?.applicationInfo?.uid ?: return false
        if (owner == context.applicationInfo.uid) return false
        return context.checkUriPermission(
            uri,
            android.os.Process.myPid(),
            android.os.Process.myUid(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * An absent stream extra gives null; a present one that is not a Uri throws INVALID_SOURCE.
     */
    @Suppress("DEPRECATION")
    private fun stream(incoming: Intent): Uri? {
        val value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            incoming.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            incoming.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
        } ?: return if (incoming.hasExtra(Intent.EXTRA_STREAM)) {
            throw IOException("INVALID_SOURCE")
        } else null
        return value as? Uri ?: throw IOException("INVALID_SOURCE")
    }

    @Suppress("DEPRECATION")
    private fun streams(incoming: Intent): List<Uri>? {
        val values = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            incoming.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            incoming.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
        } ?: return null
        return values.map { it as? Uri ?: throw IOException("INVALID_SOURCE") }
    }

    fun capture(
        context: Context,
        incoming: Intent,
        activity: Activity? = null,
        restoredActivity: Bundle? = null,
    ) {
        register(context)
        // Malformed extras are reported as INVALID_SOURCE and nothing else is recorded.
        val uris = try { fileUris(incoming) } catch (_: Exception) {
            reportFailure("INVALID_SOURCE")
            return
        }
        if (uris == null) {
            // Text path: a type such as "text/plain; charset=utf-8" via SEND or VIEW keeps a copy
            // of the intent; other file-less shares are dropped silently.
            val mime = incoming.type ?: return
            if (mime.startsWith("text/plain") &&
                (Intent.ACTION_SEND == incoming.action || Intent.ACTION_VIEW == incoming.action)
            ) {
                intent = Intent(incoming)
                isPending = true
            }
            return
        }
        // A restored id means the copy was already started before recreation, so only the store is
        // checked and no new work is queued.
        val restoredId = restoredActivity?.getString(STATE_ID)
        val receiptId = restoredId
            ?: UUID.randomUUID().toString()
        activity?.let { synchronized(arrivals) { arrivals[it] = receiptId } }
        if (restoredId != null) {
            try {
                // A missing durable receipt asks the user to pick again; an exception while
                // checking becomes INVALID_RECEIPT.
                if (!store(context).hasDurable(restoredId)) reportFailure("SHARE_RESELECT_REQUIRED")
            } catch (_: Exception) {
                reportFailure("INVALID_RECEIPT")
            }
            return
        }
        // Taken on the caller's thread so receivedAt reflects arrival, not when the worker starts.
        val receivedAtMillis = System.currentTimeMillis()
        started?.invoke()
        // The application context and flags are captured now so the queued task holds no activity
        // reference.
        val applicationContext = context.applicationContext
        val flags = incoming.flags
        try {
            queue.execute {
                try {
                    prepare(
                        applicationContext,
                        uris,
                        receiptId,
                        incoming.type ?: "application/octet-stream",
                        receivedAtMillis,
                        flags,
                    )
                } catch (failure: Exception) {
                    // Only known codes pass through; any other message, or none, becomes
                    // SHARE_INTAKE_FAILED.
                    reportFailure(failure.message?.takeIf {
                        it in setOf(
                            "FILE_LIMIT",
                            "STAGING_LIMIT",
                            "DISK_FULL",
                            "INBOX_FULL",
                            "METADATA_TIMEOUT",
                            "COPY_CANCELLED",
                        )
                    } ?: "SHARE_INTAKE_FAILED")
                }
            }
        } catch (_: Exception) {
            // started has already run by this point, so the host sees a start followed by this
            // failure.
            reportFailure("INBOX_FULL")
        }
    }

    @Synchronized
    private fun reportFailure(code: String) {
        lastError = code
        changed?.invoke("""{"schemaVersion":2}""")
    }

    @Synchronized
    fun consumeError(): String? = lastError.also { lastError = null }

    private fun prepare(
        context: Context,
        uris: List<Uri>,
        receiptId: String,
        receivedType: String,
        receivedAtMillis: Long,
        grantedFlags: Int,
    ) {
        val receipts = store(context)
        // More than 16 URIs are refused before any provider is queried.
        if (uris.size > 16) throw IOException("FILE_LIMIT")
        // An empty list or one unauthorized URI rejects the whole share.
        if (uris.isEmpty() || uris.any { !authorizedSource(context, it, grantedFlags) }) {
            throw IOException("INVALID_SOURCE")
        }
        val resolver = context.contentResolver
        val descriptors = uris.map { source ->
            val signal = CancellationSignal()
            // Each URI gets its own five-second timer that cancels its metadata query.
            val timeout = watchdog.schedule(Runnable { signal.cancel() }, 5, TimeUnit.SECONDS)
            try {
                var displayName = "shared-file"
                var mimeType = if (receivedType == "*/*") "application/octet-stream"
                else receivedType
                val cursor = try {
                    resolver.query(
                        source,
                        arrayOf(
                            OpenableColumns.DISPLAY_NAME,
                            OpenableColumns.SIZE,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                        ),
                        null,
                        null,
                        null,
                        signal,
                    )
                } catch (_: IllegalArgumentException) {
                    // Some providers reject the MIME column, so the query is retried with name and
                    // size only.
                    resolver.query(
                        source,
                        arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                        null,
                        null,
                        null,
                        signal,
                    )
                }
                // Only the first row is read; missing or null columns keep the defaults.
                cursor?.use {
                    if (it.moveToFirst()) {
                        val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (nameIndex >= 0 && !it.isNull(nameIndex)) {
                            displayName = ShareIntentReceiptStore.displayName(it.getString(nameIndex))
                        }
                        val mimeIndex = it.getColumnIndex(
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                        )
                        if (mimeIndex >= 0 && !it.isNull(mimeIndex)) {
                            mimeType = ShareIntentReceiptStore.mimeType(it.getString(mimeIndex))
                        }
                    }
                }
                // A provider may still return a cursor after the cancel, so the flag is checked
                // too.
                if (signal.isCanceled) throw IOException("METADATA_TIMEOUT")
                // Normalized again so the defaults pass through the same rules as provider values.
                ShareIntentReceiptStore.displayName(displayName) to
                    ShareIntentReceiptStore.mimeType(mimeType)
            } catch (_: android.os.OperationCanceledException) {
                // A provider cut by the watchdog throws instead of returning a cursor.
                throw IOException("METADATA_TIMEOUT")
            } finally {
                // Runs on every path so a finished query is not cancelled later; false means a
                // running cancel is not interrupted.
                timeout.cancel(false)
            }
        }

        // The batch is opened with the file count and the number of image-kind files, and use
        // closes it even when a copy throws.
        receipts.begin(
            receiptId,
            "chat",
            uris.size,
            descriptors.count { ShareIntentReceiptStore.kind(it.first, it.second) == "image" },
        ).use { batch ->
            val files = JSONArray()
            uris.forEachIndexed { index, source ->
                if (ShareIntentReceiptStore.kind(
                        descriptors[index].first,
                        descriptors[index].second,
                    ) == "image"
                ) batch.markImageWorkspace()
                // The batch can cancel this signal, so batch.cancel from the timer below also
                // aborts the open.
                val signal = CancellationSignal().also { batch.setExternalCancellation(it::cancel) }
                // The 90-second timer covers only opening the descriptor; it is cancelled before
                // the copy starts.
                watchdog.schedule(Runnable { batch.cancel() }, 90, TimeUnit.SECONDS).let { timeout ->
                    val sourceHandle = try {
                        resolver.openAssetFileDescriptor(source, "r", signal)
                            ?: throw IOException("SOURCE_UNREADABLE")
                    } finally {
                        timeout.cancel(false)
                    }
                    // copy returns the byte count, capped by fileLimit for that file's name and
                    // type.
                    val size = sourceHandle.use {
                        batch.copy(
                            index,
                            it.createInputStream(),
                            ShareIntentReceiptStore.fileLimit(
                                descriptors[index].first,
                                descriptors[index].second,
                            ),
                            signal::cancel,
                        )
                    }
                    files.put(JSONObject().apply {
                        // The path points to the staged copy, not the source URI; sourceId joins
                        // receipt id and index, for example "abc:1" for the second file.
                        put("path", Uri.fromFile(receipts.sourceFile(receiptId, index)).toString())
                        put("fileName", descriptors[index].first)
                        put("mimeType", descriptors[index].second)
                        put("size", size)
                        put("width", JSONObject.NULL)
                        put("height", JSONObject.NULL)
                        put("duration", JSONObject.NULL)
                        put("sourceId", "$receiptId:$index")
                        put("ownedStaging", true)
                        put("persistedGrant", false)
                    })
                }
            }
            val metadata = JSONObject()
                .put("schemaVersion", 2)
                .put("receiptId", receiptId)
                .put("purpose", "chat")
                .put("receivedAt", receivedAtMillis)
                .put("files", files)
            // Committed only after every file is copied, and changed fires only after the commit,
            // carrying the receiptId that failure payloads lack.
            batch.commit(metadata.toString())
            changed?.invoke(JSONObject().apply {
                put("schemaVersion", 2)
                put("receiptId", receiptId)
            }.toString())
        }
    }
}
