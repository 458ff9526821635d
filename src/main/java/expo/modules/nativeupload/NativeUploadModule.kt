/*
 * Uploads a content Uri to an HTTP endpoint with OkHttp and resolves the JS promise with the
 * response status and body. startUpload builds a streaming RequestBody whose writeTo opens the
 * source, skips to the resume offset and sends the rest in 64 KiB chunks, emitting throttled
 * onProgress events. Each upload's UploadState sits in the uploads map under its uploadId and is
 * shared by the OkHttp writer thread, the watchdog thread, cancel and the callbacks. A periodic
 * watchdog cancels a call that has gone silent too long, and onFailure then maps the cause to an
 * error code. Helpers read a prefix of picked content, manage persistable read grants and start or
 * stop the foreground notification service.
 */
package expo.modules.nativeupload

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * Streams the upload body directly from a content Uri via OkHttp, on
 * OkHttp's writer thread instead of the JS thread.
 */
class NativeUploadModule : Module() {
    /**
     * The read timeout reuses RESPONSE_WINDOW_MS, so a single socket read waiting on the server is
     * also bounded at 120 s, independent of the watchdog.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        // Per-op timeouts don't fit a streaming upload; the watchdog below
        // enforces stall detection instead.
        .writeTimeout(0, TimeUnit.SECONDS)
        .readTimeout(RESPONSE_WINDOW_MS, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Entries are added in startUpload and removed by cancel or finish, whichever runs first; a
     * repeated uploadId replaces the earlier entry.
     */
    private val uploads = ConcurrentHashMap<String, UploadState>()
    /**
     * A single daemon thread runs the checks of every upload one after another and does not keep
     * the process alive.
     */
    private val watchdogExec = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "native-upload-watchdog").apply { isDaemon = true }
    }

    /**
     * Throws ReactContextLost once the React context is gone, so every caller of this getter can
     * fail that way.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("NativeUpload")

        Events("onProgress", "onDiag")

        AsyncFunction("startUpload") { options: NativeUploadOptions, promise: Promise ->
            startUpload(options, promise)
        }

        // Reads up to maxBytes from the start of the content and returns them Base64 without line
        // breaks; e.g. maxBytes 10 on a 4-byte item gives the encoding of 4 bytes. If
        // openInputStream returns null the result is the encoding of zero bytes.
        AsyncFunction("readPickedContentPrefix") { uri: String, maxBytes: Int ->
            val parsed = Uri.parse(uri)
            // require throws IllegalArgumentException, so non-content schemes and sizes outside
            // 1..65536 reject the JS call.
            require(parsed.scheme == "content")
            require(maxBytes in 1..65536)
            val buffer = ByteArray(maxBytes)
            var filled = 0
            context.contentResolver.openInputStream(parsed)?.use { input ->
                while (filled < maxBytes) {
                    val read = input.read(buffer, filled, maxBytes - filled)
                    // A short read does not end the loop; only end of stream (or a zero-length
                    // read) stops it before the buffer is full.
                    if (read <= 0) break
                    filled += read
                }
            }
            android.util.Base64.encodeToString(buffer, 0, filled, android.util.Base64.NO_WRAP)
        }

        // Removing the state first makes the later finish a no-op; call.cancel then drives
        // onFailure to ERR_CANCELLED unless the watchdog already marked a stall. An unknown id
        // does nothing.
        Function("cancel") { uploadId: String ->
            uploads.remove(uploadId)?.run {
                watchdog?.cancel(false)
                call.cancel()
            }
        }

        // Failures are swallowed; returns whether the grant was taken.
        Function("takePersistableGrant") { uriString: String ->
            try {
                context.contentResolver.takePersistableUriPermission(
                    Uri.parse(uriString),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                true
            } catch (e: Exception) {
                false
            }
        }

        Function("releasePersistableGrant") { uriString: String ->
            try {
                // Returns Unit either way, since a failed release has nothing left to undo.
                context.contentResolver.releasePersistableUriPermission(
                    Uri.parse(uriString),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (e: Exception) {
                // best-effort cleanup
            }
        }

        // Starts or updates the foreground upload notification service;
        // returns false if the service could not be started.
        AsyncFunction("startOrUpdateForeground") {
                title: String,
                body: String,
                progress: Int,
                indeterminate: Boolean,
                channelName: String ->
            val applicationContext = context.applicationContext
            val intent = Intent(applicationContext, UploadForegroundService::class.java)
                .putExtra(UploadForegroundService.EXTRA_TITLE, title)
                .putExtra(UploadForegroundService.EXTRA_BODY, body)
                .putExtra(UploadForegroundService.EXTRA_PROGRESS, progress)
                .putExtra(UploadForegroundService.EXTRA_INDETERMINATE, indeterminate)
                .putExtra(UploadForegroundService.EXTRA_CHANNEL_NAME, channelName)
            try {
                // From API 26, background starts must use startForegroundService, which requires
                // the service to call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    applicationContext.startForegroundService(intent)
                } else {
                    applicationContext.startService(intent)
                }
                true
            } catch (e: Exception) {
                false
            }
        }

        // The context getter is inside the try, so a lost React context is swallowed too.
        Function("stopForeground") {
            try {
                val applicationContext = context.applicationContext
                applicationContext.stopService(
                    Intent(applicationContext, UploadForegroundService::class.java)
                )
            } catch (e: Exception) {
                // best-effort only
            }
        }

        // When the module is destroyed, don't let the background watchdog or
        // the foreground notification outlive it.
        OnDestroy {
            // shutdownNow drops every scheduled watchdog; any later scheduleWithFixedDelay on this
            // executor throws RejectedExecutionException.
            watchdogExec.shutdownNow()
            try {
                // Reads reactContext directly rather than through the context getter so
                // destruction does not throw when the context is already lost.
                appContext.reactContext?.applicationContext?.stopService(
                    Intent(
                        appContext.reactContext?.applicationContext,
                        UploadForegroundService::class.java
                    )
                )
            } catch (e: Exception) {
                // best-effort only
            }
        }
    }

    /**
     * Negative offset or length are clamped to 0, e.g. offset -5 becomes 0. The declared
     * contentLength is used as-is while writeTo sends everything from offset to the end of the
     * stream, so the two should agree.
     */
    private fun startUpload(options: NativeUploadOptions, promise: Promise) {
        val contentResolver: ContentResolver = context.contentResolver
        val sourceUri = Uri.parse(options.sourceUri)
        val offset = options.offset.toLong().coerceAtLeast(0L)
        val contentLength = options.contentLength.toLong().coerceAtLeast(0L)

        // The body captures state before it is assigned; this holds because writeTo only runs
        // after enqueue, which follows the assignment below.
        lateinit var state: UploadState

        val body = object : RequestBody() {
            override fun contentType(): MediaType =
                "application/octet-stream".toMediaType()

            override fun contentLength(): Long = contentLength

            // Streams the source from the resume offset, marking activity for
            // the watchdog and emitting throttled progress events.
            override fun writeTo(sink: BufferedSink) {
                // OkHttp may call writeTo again on a retry or redirect, so bodyDone is reset and
                // the stream reopened from offset for each attempt.
                state.bodyDone = false
                state.markActivity()
                try {
                    openSourceStream(contentResolver, sourceUri).use { input ->
                        skipFully(input, offset, state)
                        val buf = ByteArray(64 * 1024)
                        var sent = 0L
                        var lastEmit = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            if (n > 0) {
                                sink.write(buf, 0, n)
                                state.markActivity()
                                sent += n
                                val now = System.currentTimeMillis()
                                // The first chunk always emits because lastEmit starts at 0; e.g.
                                // offset 1,000,000 and one 65,536-byte chunk reports 1,065,536.
                                if (now - lastEmit >= PROGRESS_EMIT_MS) {
                                    lastEmit = now
                                    emitProgress(options.uploadId, offset + sent)
                                }
                            }
                        }
                        // Reports the final position even when the last chunks fell inside the
                        // throttle window.
                        emitProgress(options.uploadId, offset + sent)
                    }
                    state.markActivity()
                    // From here the body is fully sent; stalls are judged on
                    // the response window instead of the send window.
                    state.bodyDone = true
                } catch (e: SecurityException) {
                    // Callback.onFailure only carries IOException, so the SecurityException is
                    // kept as the cause for causeChainHas to find.
                    throw IOException("source uri permission denied; reselect the file", e)
                }
            }
        }

        val requestBuilder = Request.Builder().url(options.url)
        for ((name, value) in options.headers) {
            // header() replaces an earlier value of the same name, so only one value per header
            // name is sent.
            requestBuilder.header(name, value)
        }
        requestBuilder.method(options.method.ifEmpty { "POST" }, body)

        val newCall = client.newCall(requestBuilder.build())
        // Registered before enqueue so cancel can reach the call at once.
        state = UploadState(newCall).also { uploads[options.uploadId] = it }

        // With a fixed 5 s delay, a stall is caught up to 5 s after its window ends: silence from
        // t=0 while streaming is seen at the first check at or past 45 s.
        state.watchdog = watchdogExec.scheduleWithFixedDelay({
            val sinceActivity = System.currentTimeMillis() - state.lastActivityMs.get()
            val window = if (state.bodyDone) RESPONSE_WINDOW_MS else STALL_WINDOW_MS
            if (sinceActivity >= window) {
                state.stalled = true
                newCall.cancel()
            }
        }, STALL_CHECK_MS, STALL_CHECK_MS, TimeUnit.MILLISECONDS)

        newCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                finish(options.uploadId)
                when {
                    // Checked first because the watchdog's own cancel also makes isCanceled true;
                    // the reported window follows bodyDone, 45 s while sending and 120 s after.
                    state.stalled -> promise.reject(
                        "ERR_NETWORK",
                        "upload stalled: no progress for ${(if (state.bodyDone) RESPONSE_WINDOW_MS else STALL_WINDOW_MS) / 1000}s",
                        e
                    )
                    call.isCanceled() -> promise.reject(
                        "ERR_CANCELLED",
                        "upload cancelled",
                        e
                    )
                    causeChainHas(e, SecurityException::class.java) -> promise.reject(
                        "ERR_SOURCE_PERMISSION",
                        e.message ?: "source uri permission denied",
                        e
                    )
                    // A missing or unreadable source shares the permission error code, so JS
                    // handles both as a source problem.
                    causeChainHas(e, FileNotFoundException::class.java) -> promise.reject(
                        "ERR_SOURCE_PERMISSION",
                        e.message ?: "source file missing or unreadable",
                        e
                    )
                    else -> promise.reject(
                        "ERR_NETWORK",
                        e.message ?: "network error",
                        e
                    )
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Removes the state before reading the body, so reading it is bounded only by the
                // client read timeout, not the watchdog.
                finish(options.uploadId)
                response.use {
                    // The whole response body is held in memory, and a null body resolves as an
                    // empty string. A body cut off while read rejects, since OkHttp only logs what
                    // onResponse throws.
                    val responseBody = try {
                        it.body?.string().orEmpty()
                    } catch (e: IOException) {
                        promise.reject("ERR_NETWORK", e.message ?: "network error", e)
                        return
                    }
                    promise.resolve(
                        mapOf("status" to it.code, "body" to responseBody)
                    )
                }
            }
        })
    }

    private fun finish(uploadId: String) {
        // cancel(false) stops future checks without interrupting one already running; calling it
        // twice is harmless.
        uploads.remove(uploadId)?.watchdog?.cancel(false)
    }

    // Opens the source Uri; if access is denied, tries the MediaStore Uris of
    // the same item for photo-picker Uris before rethrowing the denial.
    @Throws(FileNotFoundException::class)
    internal fun openSourceStream(contentResolver: ContentResolver, sourceUri: Uri): InputStream {
        try {
            return contentResolver.openInputStream(sourceUri)
                ?: throw FileNotFoundException("cannot open source uri")
        } catch (securityError: SecurityException) {
            // The first fallback that opens is returned; exceptions and null streams are ignored,
            // and if none opens the original denial propagates.
            mediaStoreFallbackUris(sourceUri).forEach { fallbackUri ->
                try {
                    contentResolver.openInputStream(fallbackUri)?.let { return it }
                } catch (ignored: Exception) {
                }
            }
            throw securityError
        }
    }

    private fun mediaStoreFallbackUris(sourceUri: Uri): List<Uri> {
        // A Uri on authority media whose first path segment starts with picker and whose last
        // segment is 42 yields the Images, Video and Files external Uris with id 42, tried in that
        // order.
        val isPickerUri = (sourceUri.authority == "media" &&
            sourceUri.pathSegments.firstOrNull()?.startsWith("picker") == true) ||
            sourceUri.authority?.contains("photopicker") == true
        if (!isPickerUri) return emptyList()
        val fileId = sourceUri.lastPathSegment?.toLongOrNull() ?: return emptyList()
        return listOf(
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileId),
            ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, fileId),
            ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), fileId)
        )
    }

    /**
     * Stops after 8 links so a cyclic cause chain cannot loop forever; an IOException wrapping a
     * SecurityException matches at depth 1.
     */
    private fun causeChainHas(error: Throwable?, type: Class<out Throwable>): Boolean {
        var current = error
        var depth = 0
        while (current != null && depth < 8) {
            if (type.isInstance(current)) return true
            current = current.cause
            depth++
        }
        return false
    }

    // skip() may skip fewer bytes than asked; fall back to reading so the
    // stream always reaches the resume offset.
    @Throws(IOException::class)
    internal fun skipFully(input: InputStream, offset: Long, state: UploadState) {
        var remaining = offset
        val scratch = ByteArray(64 * 1024)
        while (remaining > 0) {
            // Skipping counts as activity so the watchdog doesn't cancel it.
            state.markActivity()
            val skipped = input.skip(remaining)
            if (skipped > 0) {
                remaining -= skipped
            } else {
                // E.g. offset 100,000 with skip returning 0 reads 65,536 bytes, then 34,464; a
                // read of 0 leaves remaining unchanged and the loop tries again.
                val read = input.read(scratch, 0, minOf(remaining, scratch.size.toLong()).toInt())
                if (read < 0) {
                    // A stream shorter than the resume offset fails the upload through onFailure
                    // as a network error.
                    throw IOException("cannot seek to offset $offset: stream ended with $remaining bytes left to skip")
                }
                remaining -= read
            }
        }
    }

    /**
     * bytesSent is sent as Double because the bridge delivers it to JS as a number.
     */
    internal fun emitProgress(uploadId: String, bytesSent: Long) {
        sendEvent(
            "onProgress",
            mapOf("uploadId" to uploadId, "bytesSent" to bytesSent.toDouble())
        )
    }

    /**
     * PROGRESS_EMIT_MS is the minimum gap between progress events; STALL_CHECK_MS is both the
     * watchdog's first delay and its period.
     */
    private companion object {
        const val PROGRESS_EMIT_MS = 500L
        const val STALL_CHECK_MS = 5_000L
        // Max silence while still streaming the body to the server.
        const val STALL_WINDOW_MS = 45_000L
        // Max silence while waiting for the response after the body is sent.
        const val RESPONSE_WINDOW_MS = 120_000L
    }
}
