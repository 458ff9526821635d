// Stand-in for the device's microphone and AAC encoders, which Robolectric lacks: MediaRecorder
// writes no file under Robolectric, so this shadow writes one ADTS frame (AAC-LC, 1024 samples) per
// 1024 samples of real time while recording, and refuses to start without RECORD_AUDIO as a device
// does; AudioRecord delivers real-time silence; the AAC MediaCodec encoder turns each 1024-sample chunk into one frame. [install] sets up the last two.
// The recording monitor (whose service Robolectric leaves out) lists no configuration, so no
// capture reads as silenced.
package devices

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioRecordingConfiguration
import android.media.MediaFormat
import android.media.MediaRecorder
import java.io.FileOutputStream
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
  @Volatile private var recording = false
  @Volatile private var stopped = false
  private var recordedNanos = 0L
  private var resumedAt = 0L
  private var writer: Thread? = null

  @Implementation
  override fun start() {
    // A device refuses the microphone to an app that lacks RECORD_AUDIO.
    if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      throw RuntimeException("start failed.")
    }
    super.start()
    resume()
    val path = outputPath
    writer = thread(isDaemon = true, name = "microphone") {
      FileOutputStream(path).use { output ->
        var frames = 0L
        while (!stopped) {
          val due = synchronized(this) { recordedNanos + if (recording) System.nanoTime() - resumedAt else 0 } *
            audioSamplingRate / SAMPLES_PER_FRAME / 1_000_000_000L
          while (frames < due) {
            output.write(adtsFrame(audioSamplingRate, audioChannels, ByteArray(PAYLOAD_BYTES) { 0x11 }))
            frames++
          }
          output.flush()
          Thread.sleep(10)
        }
      }
    }
  }

  @Implementation
  @Synchronized
  fun pause() {
    if (recording) recordedNanos += System.nanoTime() - resumedAt
    recording = false
  }

  @Implementation
  @Synchronized
  fun resume() {
    resumedAt = System.nanoTime()
    recording = true
  }

  @Implementation
  override fun stop() {
    pause()
    stopped = true
    writer?.join()
    super.stop()
  }

  companion object {
    private const val SAMPLES_PER_FRAME = 1024
    private const val PAYLOAD_BYTES = 160
    private val RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

    /** One ADTS frame: a 7-byte header (no CRC) for AAC-LC at [sampleRate] and [channels], then [payload]. */
    fun adtsFrame(sampleRate: Int, channels: Int, payload: ByteArray): ByteArray {
      val length = payload.size + 7
      val rate = RATES.indexOf(sampleRate)
      return byteArrayOf(
        0xFF.toByte(), 0xF1.toByte(), ((1 shl 6) or (rate shl 2) or (channels shr 2)).toByte(),
        (((channels and 3) shl 6) or (length shr 11)).toByte(), (length shr 3).toByte(),
        (((length and 7) shl 5) or 0x1F).toByte(), 0xFC.toByte(),
      ) + payload
    }

    /** The microphone as AudioRecord reads it, and the device's AAC encoder. */
    fun install() {
      ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
          // 16-bit mono silence at 48 kHz, delivered as fast as it is spoken.
          Thread.sleep(sizeInBytes * 1000L / (48_000 * 2))
          audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
          return sizeInBytes
        }
      })
      ShadowMediaCodec.addEncoder(
        MediaFormat.MIMETYPE_AUDIO_AAC,
        ShadowMediaCodec.CodecConfig(2048, PAYLOAD_BYTES) { input: ByteBuffer, output: ByteBuffer ->
          input.position(input.limit())
          output.put(ByteArray(PAYLOAD_BYTES) { 0x11 })
        },
      )
    }
  }
}

@Implements(className = "android.media.AudioRecordingMonitorImpl")
class RecordingMonitor {
  @Implementation
  fun getActiveRecordingConfiguration(): AudioRecordingConfiguration? = null
}
