// Stand-in for the device's audio output, which Robolectric only half plays: its AudioTrack keeps
// no start threshold and its playback head never moves. Here the threshold is kept (at most the
// buffer), and once that many frames are written after play() the head moves at the track's sample
// rate, in real time, up to the frames written (16-bit PCM).
package devices

import android.media.AudioTrack
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
  @RealObject private lateinit var track: AudioTrack
  private var threshold = 0
  private var writtenFrames = 0L
  private var playing = false
  private var startedAt = 0L

  @Implementation
  protected fun native_setStartThresholdInFrames(frames: Int): Int {
    threshold = minOf(frames, track.bufferSizeInFrames)
    return threshold
  }

  @Implementation protected fun native_getStartThresholdInFrames() = threshold

  @Implementation
  override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int =
    count(super.native_write_byte(data, offset, size, format, blocking))

  @Implementation
  override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int =
    count(super.native_write_native_bytes(buffer, position, size, format, blocking))

  private fun count(bytes: Int) = bytes.also { if (it > 0) writtenFrames += it / (2 * track.channelCount) }

  @Implementation
  override fun play() {
    super.play()
    playing = true
  }

  @Implementation
  override fun getPlaybackHeadPosition(): Int {
    if (playing && startedAt == 0L && writtenFrames >= threshold) startedAt = System.nanoTime()
    if (startedAt == 0L) return 0
    return minOf(writtenFrames, (System.nanoTime() - startedAt) * track.sampleRate / 1_000_000_000L).toInt()
  }
}
