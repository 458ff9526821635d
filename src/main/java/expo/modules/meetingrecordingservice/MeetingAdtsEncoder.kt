/*
 * Captures 16-bit PCM from the microphone with AudioRecord, encodes it with a MediaCodec AAC-LC
 * encoder, and appends each encoded frame, prefixed by a 7-byte ADTS header, to one file. start
 * builds the recorder, the codec and the append stream in that order, releasing whatever was
 * already built if a later step fails, and then launches a capture thread running loop. loop reads
 * PCM, tracks its peak, queues it to the codec and drains output through writeFrame. The volatile
 * running, paused and failed flags are shared between that thread and callers, and stop joins the
 * thread before releasing the codec, the recorder and the stream.
 */
package expo.modules.meetingrecordingservice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * AudioRecord → AAC-LC encode → stream ADTS frames to the single session file (append).
 */
class MeetingAdtsEncoder(
    private val file: File,
    private val sampleRate: Int,
    private val channels: Int,
    private val bitRate: Int,
    private val onWriteFailure: (IOException) -> Unit,
    private val onCaptureError: (String) -> Unit,
) {
  /**
   * Cleared by stop, by a write failure or by reportCaptureError, and loop exits once it reads
   * false.
   */
  @Volatile private var running = false

  @Volatile private var paused = false

  /**
   * Set by the first write or capture error; after that writeFrame discards frames and
   * reportCaptureError posts nothing more.
   */
  @Volatile private var failed = false

  private var audioRecord: AudioRecord? = null
  private var codec: MediaCodec? = null
  private var output: FileOutputStream? = null
  private var thread: Thread? = null
  /**
   * Encoder timestamp in microseconds, advanced only by the bytes queued, so paused time adds
   * nothing to it.
   */
  private var presentationUs = 0L
  /**
   * Raised on the capture thread inside trackPeak's lock and reset by consumePeakAmplitude.
   */
  @Volatile private var peakAmplitude = 0

  private val params = MeetingAdts.Params.aacLc(sampleRate, channels)
  private val mainHandler = Handler(Looper.getMainLooper())

  /** True when another app/process has muted our mic recording (API 29+). */
  fun isClientSilenced(audioRecord: AudioRecord? = this.audioRecord): Boolean {
    // activeRecordingConfiguration exists only from API 29, so older devices always report not
    // silenced.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return false
    }
    return try {
      audioRecord?.activeRecordingConfiguration?.isClientSilenced == true
    } catch (_: IllegalStateException) {
      false
    } catch (_: SecurityException) {
      false
    }
  }

  /**
   * Max |PCM| since last call; resets it to zero. Updated on the capture thread.
   */
  @Synchronized
  fun consumePeakAmplitude(): Int {
    val p = peakAmplitude
    peakAmplitude = 0
    return p
  }

  fun start(): Boolean {
    if (running) {
      return true
    }
    val channelMask =
        if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
    val minBuffer =
        AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
    if (minBuffer <= 0) {
      Log.w(TAG, "AudioRecord min buffer invalid: $minBuffer")
      return false
    }
    // At least twice the minimum and at least 200 ms of audio, for example 44100 Hz mono gives
    // 44100*2*1/5 = 17640 bytes.
    val bufferSize = maxOf(minBuffer * 2, sampleRate * 2 * channels / 5)
    val record =
        try {
          AudioRecord(
              MediaRecorder.AudioSource.MIC,
              sampleRate,
              channelMask,
              AudioFormat.ENCODING_PCM_16BIT,
              bufferSize)
        } catch (e: Exception) {
          Log.w(TAG, "AudioRecord init failed: $e")
          return false
        }
    // A constructor that does not throw can still leave the record unusable, and it is released so
    // its resources are not held.
    if (record.state != AudioRecord.STATE_INITIALIZED) {
      record.release()
      return false
    }
    val mediaCodec =
        try {
          val format =
              MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels)
                  .apply {
                    setInteger(
                        MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE)
                  }
          val created = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
          created.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
          created.start()
          created
        } catch (e: Exception) {
          Log.w(TAG, "AAC encoder setup failed: $e")
          record.release()
          return false
        }

    val outputStream =
        try {
          // Appending keeps frames that earlier starts wrote to the same file.
          FileOutputStream(file, /* append = */ true)
        } catch (e: IOException) {
          Log.w(TAG, "open session file for append failed: $e")
          safeRelease(mediaCodec)
          record.release()
          return false
        }

    try {
      record.startRecording()
    } catch (e: Exception) {
      Log.w(TAG, "AudioRecord start failed: $e")
      safeRelease(mediaCodec)
      record.release()
      try {
        outputStream.close()
      } catch (_: IOException) {}
      return false
    }

    // A recording that did not really start, or that another client silences, counts as failure,
    // and all three resources are released.
    if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING || isClientSilenced(record)) {
      safeRelease(mediaCodec)
      record.release()
      try {
        outputStream.close()
      } catch (_: IOException) {}
      return false
    }

    // Fields are assigned only after every step has succeeded, so loop never sees a partly built
    // set.
    audioRecord = record
    codec = mediaCodec
    output = outputStream
    running = true
    paused = false
    failed = false
    thread = Thread({ loop() }, "meeting-adts-encoder").also { it.start() }
    return true
  }

  fun pause() {
    if (!running || paused) {
      return
    }
    paused = true
    // Stopping the recorder can make a pending read in loop return a negative code, which loop
    // ignores while paused.
    try {
      audioRecord?.stop()
    } catch (e: Exception) {
      Log.w(TAG, "AudioRecord stop on pause failed: $e")
    }
  }

  fun resume(): Boolean {
    if (!running) {
      return false
    }
    if (!paused) {
      return true
    }
    val record = audioRecord ?: return false
    return try {
      record.startRecording()
      // If recording does not restart, paused stays true, so loop keeps sleeping and the caller
      // gets false.
      if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
        paused = false
        true
      } else {
        false
      }
    } catch (e: Exception) {
      Log.w(TAG, "AudioRecord resume failed: $e")
      false
    }
  }

  fun stop() {
    // A second call, or a call without a successful start, returns here.
    if (!running && thread == null) {
      return
    }
    running = false
    try {
      // Stopping the recorder unblocks a read in progress so the join below can finish.
      audioRecord?.stop()
    } catch (_: Exception) {}
    // Waits at most 2 s for loop, including its end-of-stream drain of up to about 0.5 s, and the
    // codec is released afterwards even if the thread is still alive.
    thread?.join(2_000)
    thread = null
    codec?.let { safeRelease(it) }
    codec = null
    audioRecord?.release()
    audioRecord = null
    output?.let {
      try {
        it.flush()
        // fd.sync forces the written frames to storage before close.
        it.fd.sync()
      } catch (_: IOException) {}
      try {
        it.close()
      } catch (_: IOException) {}
    }
    output = null
  }

  /** Best-effort fsync of the session file. */
  fun syncToDisk() {
    try {
      output?.fd?.sync()
    } catch (_: IOException) {}
  }

  private fun loop() {
    val record = audioRecord ?: return
    val mediaCodec = codec ?: return
    val pcm = ByteArray(PCM_CHUNK_BYTES)
    val bufferInfo = MediaCodec.BufferInfo()
    // For example 16000 Hz mono gives 32000 bytes per second.
    val bytesPerSecond = sampleRate * 2 * channels

    try {
      while (running) {
        if (paused) {
          Thread.sleep(20)
          continue
        }
        val read = record.read(pcm, 0, pcm.size)
        // A negative read is an error code, but while paused or stopping it is expected, so the
        // loop retries or exits on the running check.
        if (read < 0) {
          if (!paused && running) {
            reportCaptureError("audiorecord-read-$read")
            break
          }
          continue
        }
        if (read == 0) {
          continue
        }
        trackPeak(pcm, read)
        val inIndex = mediaCodec.dequeueInputBuffer(10_000)
        if (inIndex >= 0) {
          mediaCodec.getInputBuffer(inIndex)?.let { inputBuffer ->
            inputBuffer.clear()
            // Only as many bytes as the input buffer holds are queued and counted for the
            // timestamp.
            val toWrite = minOf(read, inputBuffer.remaining())
            inputBuffer.put(pcm, 0, toWrite)
            mediaCodec.queueInputBuffer(inIndex, 0, toWrite, presentationUs, 0)
            // For example 2048 bytes at 32000 bytes per second adds 64000 µs.
            presentationUs += toWrite * 1_000_000L / bytesPerSecond
          } ?: mediaCodec.queueInputBuffer(inIndex, 0, 0, presentationUs, 0)
        }
        if (!drain(mediaCodec, bufferInfo)) {
          break
        }
      }
    } catch (e: Exception) {
      if (running) {
        reportCaptureError("encoder-${e.javaClass.simpleName}")
      }
    }

    // Once loop ends, end-of-stream is queued and output is drained for up to 500 ms so frames the
    // encoder still holds reach the file.
    try {
      val inIndex = mediaCodec.dequeueInputBuffer(10_000)
      if (inIndex >= 0) {
        mediaCodec.queueInputBuffer(
            inIndex, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
      }
      val deadline = System.currentTimeMillis() + 500
      while (System.currentTimeMillis() < deadline) {
        val outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10_000)
        if (outIndex >= 0) {
          writeFrame(mediaCodec, outIndex, bufferInfo)
          if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            break
          }
        }
      }
    } catch (_: Exception) {}
  }

  /**
   * Writes every output buffer ready now without waiting, returns true when the codec reports
   * nothing more, and returns false only when a write fails.
   */
  private fun drain(
      encoder: MediaCodec,
      bufferInfo: MediaCodec.BufferInfo
  ): Boolean {
    while (true) {
      val outIndex = encoder.dequeueOutputBuffer(bufferInfo, 0)
      when {
        outIndex >= 0 -> {
          if (!writeFrame(encoder, outIndex, bufferInfo)) {
            return false
          }
        }
        outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> return true
        outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {}
        else -> {}
      }
    }
  }

  private fun writeFrame(
      encoder: MediaCodec,
      outIndex: Int,
      bufferInfo: MediaCodec.BufferInfo
  ): Boolean {
    try {
      // Codec-config data is not written because each ADTS header carries the stream parameters;
      // after a failure, frames are discarded but still released in the finally block.
      if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 ||
          bufferInfo.size <= 0 ||
          failed) {
        return true
      }
      val outputBuffer = encoder.getOutputBuffer(outIndex) ?: return true
      val frame = ByteArray(bufferInfo.size + ADTS_HEADER_BYTES)
      // The header is built from the payload size and params, and it is copied in front of the
      // payload.
      System.arraycopy(MeetingAdts.header(bufferInfo.size, params), 0, frame, 0, ADTS_HEADER_BYTES)
      // The limit is set before the position, because a position beyond the current limit would
      // throw.
      outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
      outputBuffer.position(bufferInfo.offset)
      outputBuffer.get(frame, ADTS_HEADER_BYTES, bufferInfo.size)
      try {
        output?.write(frame)
      } catch (e: IOException) {
        failed = true
        running = false
        // Callbacks are posted so that they run on the main thread rather than on the capture
        // thread.
        mainHandler.post { onWriteFailure(e) }
        return false
      }
      return true
    } finally {
      // Runs on every path, including the early returns, so the codec gets each output buffer
      // back.
      try {
        encoder.releaseOutputBuffer(outIndex, false)
      } catch (_: Exception) {}
    }
  }

  /** Track max |PCM| of 16-bit little-endian samples (no allocations on the hot path). */
  private fun trackPeak(pcm: ByteArray, length: Int) {
    var peak = 0
    var i = 0
    while (i + 1 < length) {
      // Little-endian: the low byte is masked unsigned and the high byte is sign-extended, so
      // bytes 0x00, 0x80 give -32768.
      val sample = (pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)
      val s = if (sample < 0) -sample else sample
      if (s > peak) {
        peak = s
      }
      i += 2
    }
    // Clamp because |-32768| = 32768 exceeds Short.MAX_VALUE. Merged under the lock that
    // consumePeakAmplitude takes, so a reset during the scan is not overwritten.
    synchronized(this) { peakAmplitude = maxOf(peakAmplitude, minOf(peak, Short.MAX_VALUE.toInt())) }
  }

  /**
   * Only the first error is reported, and it also stops loop.
   */
  private fun reportCaptureError(reason: String) {
    if (failed) {
      return
    }
    failed = true
    running = false
    mainHandler.post { onCaptureError(reason) }
  }

  private fun safeRelease(encoder: MediaCodec) {
    try {
      encoder.stop()
    } catch (_: Exception) {}
    try {
      encoder.release()
    } catch (_: Exception) {}
  }

  companion object {
    private const val TAG = "MeetingRecording"
    private const val PCM_CHUNK_BYTES = 2048
    private const val MAX_INPUT_SIZE = 4096
    private const val ADTS_HEADER_BYTES = 7
  }
}
