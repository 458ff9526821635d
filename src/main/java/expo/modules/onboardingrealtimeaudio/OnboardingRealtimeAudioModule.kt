/*
 * Streams base64-encoded 16-bit mono PCM at 24 kHz into a streaming AudioTrack, one playback at a
 * time, each tagged with a caller-chosen generation number. JavaScript calls and lifecycle hooks
 * only change shared state under the lock and hand track work to a single audio-priority worker
 * thread. That thread opens the track, then runs a self-rescheduling pump that decodes queued
 * chunks and writes them without blocking. The expected order is begin, then awaitStarted, then
 * write once opened, then finish. A newer begin, a stop or backgrounding retires the current
 * playback, rejecting its pending promises and possibly emitting onPlaybackError.
 */
package expo.modules.onboardingrealtimeaudio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Base64
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

class OnboardingRealtimeAudioModule : Module() {
  /**
   * Per-session state. chunks, encodedBytes, start, finish and opened are changed under the lock;
   * the track, buffer and frame counters are touched only on the worker thread.
   */
  private class Playback(val generation: Int) {
    val chunks = ArrayDeque<String>()
    var track: AudioTrack? = null
    var pending: ByteBuffer? = null
    var start: Promise? = null
    var finish: Promise? = null
    /**
     * Sum of the base64 string lengths still queued in chunks; it is decremented when the pump
     * takes a chunk.
     */
    var encodedBytes = 0
    /**
     * Frames (2 bytes each) accepted by track.write, excluding silence padding; compared against
     * the playback head to tell when audio has really played out.
     */
    var submittedFrames = 0L
    var paddingFrames = 0L
    /**
     * Highest playback head seen; it stays 0 until the first frame plays, so onPlaybackStarted
     * fires once.
     */
    var lastHead = 0L
    var startThresholdFrames = 0
    /**
     * elapsedRealtime of the last observed progress, used for the 3 s stall check.
     */
    var lastProgress = 0L
    var opened = false
  }

  private val lock = Any()
  /**
   * One thread runs every open, pump and release, so track calls never overlap; a failure to raise
   * its priority is ignored.
   */
  private val worker = ScheduledThreadPoolExecutor(
    1,
    ThreadFactory { runnable ->
      Thread(
        {
          runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO) }
          runnable.run()
        },
        "OnboardingPcm",
      )
    },
  )
  /**
   * Every worker task compares its playback with this by identity and gives up once it has been
   * replaced.
   */
  private var active: Playback? = null
  private var foreground = true
  private var destroyed = false
  /**
   * Open and release tasks submitted but not yet finished; begin refuses work when too many are
   * pending.
   */
  private var controlOperations = 0
  /**
   * Bumped by each schedule and each cancel, so a pump task that already started before a cancel
   * sees a mismatch and exits.
   */
  private var pumpSequence = 0L
  private var scheduledPump: ScheduledFuture<*>? = null

  /**
   * Cancelled pumps leave the queue at once, delayed pumps are dropped on shutdown, and the idle
   * thread ends after 1 s and is recreated on demand.
   */
  init {
    worker.removeOnCancelPolicy = true
    worker.executeExistingDelayedTasksAfterShutdownPolicy = false
    worker.setKeepAliveTime(1L, TimeUnit.SECONDS)
    worker.allowCoreThreadTimeOut(true)
  }

  override fun definition() =
    ModuleDefinition {
      Name("OnboardingRealtimeAudio")
      Events("onPlaybackStarted", "onPlaybackError")

      Function("begin") { generation: Int -> begin(generation) }
      AsyncFunction("awaitStarted") { generation: Int, promise: Promise ->
        awaitStarted(generation, promise)
      }
      Function("write") { generation: Int, data: String -> enqueue(generation, data) }
      AsyncFunction("finish") { generation: Int, promise: Promise -> finish(generation, promise) }
      // Cancels only when the generation matches; pending promises get "cancelled" and no event is
      // sent.
      Function("stop") { generation: Int -> cancel(generation, "cancelled") }

      OnActivityEntersForeground {
        synchronized(lock) { foreground = true }
      }

      // Cancels with code "background", which also emits onPlaybackError, and makes begin refuse
      // until foreground returns.
      OnActivityEntersBackground { pausePlayback() }

      OnActivityDestroys { pausePlayback() }

      OnDestroy {
        synchronized(lock) {
          // Set first so that emit sends nothing afterwards.
          destroyed = true
          cancel(null, "cancelled")
          worker.shutdown()
        }
      }
    }

  private fun pausePlayback() {
    synchronized(lock) {
      foreground = false
      cancel(null, "background")
    }
  }

  private fun begin(generation: Int) {
    synchronized(lock) {
      if (!foreground || destroyed) throw audioError("background")
      // Leaves room for the two tasks this call adds, the release queued by cancel and the open;
      // with a limit of 16 it throws once 15 are pending.
      if (controlOperations > MAX_CONTROL_OPERATIONS - 2) throw audioError("queue_full")
      // Any previous playback, whatever its generation, is retired and its promises rejected with
      // "cancelled".
      cancel(null, "cancelled")
      val playback = Playback(generation)
      active = playback
      submitControl { open(playback) }
    }
  }

  private fun awaitStarted(
    generation: Int,
    promise: Promise,
  ) {
    // A mismatched generation or an already stored start promise rejects with "cancelled"; an
    // opened track resolves at once; otherwise the promise is stored and later settled by open or
    // complete.
    val ready =
      synchronized(lock) {
        val playback = active
        if (playback == null || playback.generation != generation || playback.start != null) {
          false
        } else if (playback.opened) {
          true
        } else {
          playback.start = promise
          return
        }
      }
    if (ready) promise.resolve() else reject(promise, "cancelled")
  }

  private fun enqueue(
    generation: Int,
    data: String,
  ) {
    synchronized(lock) {
      val playback = active
      if (playback == null || playback.generation != generation || !playback.opened || playback.finish != null) {
        throw audioError("closed")
      }
      // Each chunk may be up to 128,000 characters.
      if (data.isEmpty() || data.length > MAX_CHUNK_ENCODED_BYTES) {
        throw audioError("invalid_pcm")
      }
      // Checked as remaining room rather than a sum: with 2,500,000 queued, a chunk of 60,001
      // characters is refused.
      if (playback.chunks.size >= MAX_QUEUED_CHUNKS ||
        data.length > MAX_QUEUED_ENCODED_BYTES - playback.encodedBytes
      ) {
        throw audioError("queue_full")
      }
      playback.chunks.addLast(data)
      playback.encodedBytes += data.length
      schedulePump()
    }
  }

  /**
   * Stores the promise; the pump resolves it only after every queued and written frame has played.
   * A second finish or one before opening rejects with "cancelled".
   */
  private fun finish(
    generation: Int,
    promise: Promise,
  ) {
    val accepted =
      synchronized(lock) {
        val playback = active
        if (playback == null || playback.generation != generation || !playback.opened || playback.finish != null) {
          false
        } else {
          playback.finish = promise
          schedulePump()
          true
        }
      }
    if (!accepted) reject(promise, "cancelled")
  }

  private fun cancel(
    generation: Int?,
    code: String,
  ) {
    synchronized(lock) {
      // A null generation matches any playback.
      val playback = active ?: return
      if (generation != null && generation != playback.generation) return
      active = null
      playback.chunks.clear()
      cancelPump()
      // Release and rejection run on the worker, so the track is freed after any pump step already
      // in progress.
      submitControl {
        release(playback)
        playback.start?.let { reject(it, code) }
        playback.finish?.let { reject(it, code) }
        if (code == "background") {
          emitError(playback, code)
        }
      }
    }
  }

  /**
   * Callers hold the lock while incrementing; the decrement in finally runs even if the action
   * throws.
   */
  private fun submitControl(action: () -> Unit) {
    controlOperations += 1
    worker.execute {
      try {
        action()
      } finally {
        synchronized(lock) { controlOperations -= 1 }
      }
    }
  }

  private fun open(playback: Playback) {
    // Skips building a track for a playback already replaced.
    val current = synchronized(lock) { active === playback }
    if (!current) return
    try {
      val minimum =
        AudioTrack.getMinBufferSize(
          SAMPLE_RATE,
          AudioFormat.CHANNEL_OUT_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
        )
      if (minimum <= 0 || minimum > MAX_TRACK_BYTES) throw audioError("track_unavailable")
      // Rounds the minimum up to whole 2-byte frames and to at least 4,800 bytes (100 ms); for
      // example 3,001 becomes 3,002, then 4,800.
      val bufferSize = maxOf((minimum + 1) / 2 * 2, MIN_TRACK_BYTES)
      val track = AudioTrack.Builder()
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        )
        .setAudioFormat(
          AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build(),
        )
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(bufferSize)
        .build()
      // Stored before the state check so complete can release a track that failed to initialize.
      playback.track = track
      if (track.state != AudioTrack.STATE_INITIALIZED) throw audioError("track_unavailable")
      // On API 31 and later setStartThresholdInFrames returns the threshold actually applied;
      // earlier, the whole buffer size in frames is used.
      playback.startThresholdFrames =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          track.setStartThresholdInFrames(START_THRESHOLD_FRAMES)
        } else {
          track.bufferSizeInFrames
        }
      // Accepts 1 to 48,000 frames, at most two seconds.
      if (playback.startThresholdFrames !in 1..SAMPLE_RATE * 2) {
        throw audioError("track_unavailable")
      }
      val start =
        synchronized(lock) {
          if (active !== playback) return
          playback.opened = true
          val promise = playback.start
          playback.start = null
          promise
        }
      start?.resolve()
    } catch (error: Exception) {
      // Any failure here, coded or not, is reported as track_unavailable.
      complete(playback, "track_unavailable")
    }
  }

  private fun schedulePump(delayMillis: Long = 0L) {
    // At most one pump is pending; the captured sequence lets cancelPump invalidate it.
    if (scheduledPump != null) return
    val sequence = ++pumpSequence
    scheduledPump = worker.schedule(
      Runnable {
        val playback =
          synchronized(lock) {
            if (sequence != pumpSequence) return@Runnable
            scheduledPump = null
            active?.takeIf(Playback::opened)
          } ?: return@Runnable
        pump(playback)
      },
      delayMillis,
      TimeUnit.MILLISECONDS,
    )
  }

  private fun cancelPump() {
    ++pumpSequence
    scheduledPump?.cancel(false)
    scheduledPump = null
  }

  /**
   * One step per call: take at most one chunk, write what fits without blocking, read the head,
   * then reschedule every 8 ms while data remains, is unplayed or a finish is waiting.
   */
  private fun pump(playback: Playback) {
    val track = playback.track ?: return
    try {
      if (playback.pending == null) {
        val data =
          synchronized(lock) {
            playback.chunks.pollFirst()?.also { playback.encodedBytes -= it.length }
          }
        if (data != null) {
          playback.pending = decodePCM(data)
          // When the device had already caught up, the idle gap before new data does not count
          // toward a stall.
          if (playback.lastHead >= playback.submittedFrames) {
            playback.lastProgress = SystemClock.elapsedRealtime()
          }
        }
      }
      val drained =
        synchronized(lock) {
          if (active !== playback) return
          playback.finish != null && playback.chunks.isEmpty()
        }
      // finish with nothing ever written resolves at once.
      if (drained && playback.pending == null && playback.submittedFrames == 0L) {
        complete(playback)
        return
      }

      // Playback starts only once there is data to write.
      if (track.playState != AudioTrack.PLAYSTATE_PLAYING && playback.pending != null) {
        track.play()
        playback.lastProgress = SystemClock.elapsedRealtime()
      }
      playback.pending?.let { pending ->
        val written = track.write(pending, pending.remaining(), AudioTrack.WRITE_NON_BLOCKING)
        if (written < 0 || written % FRAME_BYTES != 0) throw audioError("track_write")
        playback.submittedFrames += written / FRAME_BYTES
        if (!pending.hasRemaining()) playback.pending = null
      }
      // The playback head is an unsigned 32-bit frame counter.
      val head = track.playbackHeadPosition.toLong() and 0xffff_ffffL
      val now = SystemClock.elapsedRealtime()
      // Any head advance counts as progress; the first one emits onPlaybackStarted.
      if (head > playback.lastHead) {
        if (playback.lastHead == 0L) {
          emit(playback, "onPlaybackStarted")
        }
        playback.lastHead = head
        playback.lastProgress = now
      }
      // Done when the head reaches all real frames; trailing padding need not play.
      if (drained && playback.pending == null && head >= playback.submittedFrames) {
        complete(playback)
        return
      }
      if (drained && playback.pending == null) {
        padShortTail(playback, track, head)
      }
      // Unwritten or unplayed audio with no head advance for over 3,000 ms fails with
      // track_stalled.
      if ((playback.pending != null || head < playback.submittedFrames) &&
        now - playback.lastProgress > PLAYBACK_STALL_MS
      ) {
        throw audioError("track_stalled")
      }
      // Otherwise the pump goes idle until write or finish schedules it again.
      synchronized(lock) {
        val waitingForDevice = playback.pending != null ||
          !playback.chunks.isEmpty() ||
          playback.finish != null ||
          head < playback.submittedFrames
        if (active === playback && waitingForDevice) {
          schedulePump(POLL_MS)
        }
      }
    } catch (error: CodedException) {
      complete(playback, error.code)
    } catch (error: Exception) {
      complete(playback, "track_write")
    }
  }

  // Writes silence so that a tail shorter than the start threshold still gets played out.
  private fun padShortTail(
    playback: Playback,
    track: AudioTrack,
    head: Long,
  ) {
    // Example with threshold 480, 300 frames submitted, head 0 and no padding: remaining is 300
    // and needed is min(180, 480), so 180 silent frames are written; the next call finds remaining
    // 480 and writes none. Total padding never exceeds the threshold.
    val threshold = playback.startThresholdFrames.toLong()
    val remaining = playback.submittedFrames + playback.paddingFrames - head
    val needed = minOf(threshold - remaining, threshold - playback.paddingFrames)
    if (needed <= 0L) return
    // A freshly allocated buffer is zero-filled, which is silence in 16-bit PCM.
    val padding = ByteBuffer.allocate(needed.toInt() * FRAME_BYTES)
    val written = track.write(padding, padding.remaining(), AudioTrack.WRITE_NON_BLOCKING)
    if (written < 0 || written % FRAME_BYTES != 0) throw audioError("track_write")
    playback.paddingFrames += written / FRAME_BYTES
  }

  private fun decodePCM(encoded: String): ByteBuffer {
    // Only standard base64 characters are accepted before decoding.
    if (!encoded.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '+' || it == '/' || it == '=' }) {
      throw audioError("invalid_pcm")
    }
    val data =
      try {
        Base64.decode(encoded, Base64.NO_WRAP)
      } catch (error: IllegalArgumentException) {
        throw audioError("invalid_pcm")
      }
    // Decoded data must be non-empty and a whole number of 2-byte frames.
    if (data.isEmpty() || data.size % FRAME_BYTES != 0) throw audioError("invalid_pcm")
    return ByteBuffer.wrap(data)
  }

  private fun complete(
    playback: Playback,
    error: String? = null,
  ) {
    synchronized(lock) {
      // Only the first of complete or cancel for a playback acts; later calls return here.
      if (active !== playback) return
      active = null
      playback.chunks.clear()
      cancelPump()
    }
    release(playback)
    // Success settles only finish; an error rejects both promises and emits onPlaybackError.
    if (error == null) {
      playback.finish?.resolve()
      return
    }
    playback.start?.let { reject(it, error) }
    playback.finish?.let { reject(it, error) }
    emitError(playback, error)
  }

  private fun release(playback: Playback) {
    playback.pending = null
    val track = playback.track ?: return
    playback.track = null
    // Each step is tried separately so one failure does not skip the release.
    runCatching { track.pause() }
    runCatching { track.flush() }
    runCatching { track.release() }
  }

  private fun emit(
    playback: Playback,
    event: String,
    code: String? = null,
  ) {
    val shouldEmit =
      synchronized(lock) {
        // Error events still go out after the playback is no longer active; other events only
        // while it is active; nothing is sent once destroyed.
        !destroyed && (event == "onPlaybackError" || active === playback)
      }
    if (!shouldEmit) return
    val body =
      if (code == null) {
        mapOf("generation" to playback.generation)
      } else {
        mapOf("generation" to playback.generation, "code" to code)
      }
    runCatching { sendEvent(event, body) }
  }

  private fun emitError(
    playback: Playback,
    code: String,
  ) {
    emit(playback, "onPlaybackError", code)
  }

  private fun audioError(code: String) = CodedException(code, "Onboarding audio playback failed", null)

  private fun reject(
    promise: Promise,
    code: String,
  ) {
    runCatching { promise.reject(code, "Onboarding audio playback failed", null) }
  }

  companion object {
    private const val SAMPLE_RATE = 24_000
    /**
     * One 16-bit mono sample per frame.
     */
    private const val FRAME_BYTES = 2
    private const val MAX_QUEUED_CHUNKS = 2_048
    private const val MAX_CHUNK_ENCODED_BYTES = 128_000
    private const val MAX_QUEUED_ENCODED_BYTES = 2_560_000
    /**
     * Two seconds of audio at 24 kHz and 2 bytes per frame.
     */
    private const val MAX_TRACK_BYTES = 96_000
    private const val MAX_CONTROL_OPERATIONS = 16
    private const val MIN_TRACK_BYTES = 4_800
    /**
     * 20 ms at 24 kHz.
     */
    private const val START_THRESHOLD_FRAMES = 480
    private const val POLL_MS = 8L
    private const val PLAYBACK_STALL_MS = 3_000L
  }
}
