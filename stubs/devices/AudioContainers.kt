// Stand-ins for the device's media extractor and muxer, which Robolectric lacks (its MediaExtractor
// reads only registered data, its MediaMuxer writes no MP4 boxes). The extractor reads ADTS files
// (one AAC track, a sample per frame) and the duration of MP4 files; the muxer writes an MP4 file
// (ftyp, mdat, moov with one AAC track and its sample tables).
package devices

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

private val RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

@Implements(MediaExtractor::class)
class AdtsExtractor {
  private var format: MediaFormat? = null
  private val frames = mutableListOf<ByteArray>()
  private var index = 0

  @Implementation
  fun setDataSource(path: String) {
    val bytes = File(path).readBytes()
    if (bytes.size >= 8 && String(bytes, 4, 4) == "ftyp") return readMp4(bytes)
    var offset = 0
    var rate = 0
    var channels = 0
    while (offset + 7 <= bytes.size && bytes[offset] == 0xFF.toByte() && (bytes[offset + 1].toInt() and 0xF6) == 0xF0) {
      val b = { i: Int -> bytes[offset + i].toInt() and 0xFF }
      val length = ((b(3) and 3) shl 11) or (b(4) shl 3) or (b(5) shr 5)
      val header = if (b(1) and 1 == 1) 7 else 9
      if (length <= header || offset + length > bytes.size) break
      rate = RATES.getOrElse((b(2) shr 2) and 0xF) { 0 }
      channels = ((b(2) and 1) shl 2) or (b(3) shr 6)
      frames += bytes.copyOfRange(offset + header, offset + length)
      offset += length
    }
    if (frames.isEmpty()) throw IOException("Failed to instantiate extractor.")
    format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels).apply {
      setLong(MediaFormat.KEY_DURATION, frames.size * 1024L * 1_000_000L / rate)
    }
  }

  /** Only the movie's duration is read from an MP4 file (mvhd: timescale, duration). */
  private fun readMp4(bytes: ByteArray) {
    val buffer = ByteBuffer.wrap(bytes)
    // An MP4 source yields a format but no frames here, so readSampleData returns -1 at once,
    // where MediaExtractor would read the file's AAC samples.
    val mvhd = (0..bytes.size - 4).firstOrNull { String(bytes, it, 4) == "mvhd" } ?: throw IOException("no moov")
    val timescale = buffer.getInt(mvhd + 16)
    val duration = buffer.getInt(mvhd + 20).toLong()
    format = MediaFormat().apply {
      setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
      setLong(MediaFormat.KEY_DURATION, duration * 1_000_000L / timescale)
    }
  }

  @Implementation fun getTrackCount() = if (format == null) 0 else 1

  @Implementation fun getTrackFormat(track: Int) = format!!

  // The selection is ignored, so frames are read whether or not a track was selected, while
  // MediaExtractor reads only selected tracks.
  @Implementation fun selectTrack(track: Int) = Unit

  @Implementation
  fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
    val frame = frames.getOrNull(index) ?: return -1
    buffer.clear()
    buffer.position(offset)
    buffer.put(frame)
    buffer.position(offset)
    return frame.size
  }

  @Implementation fun getSampleTime() = if (index < frames.size) index * 1024L * 1_000_000L / format!!.getInteger(MediaFormat.KEY_SAMPLE_RATE) else -1L

  @Implementation fun advance() = ++index < frames.size

  @Implementation fun release() = Unit
}

@Implements(MediaMuxer::class)
class Mp4Muxer {
  private lateinit var path: String
  private var format: MediaFormat? = null
  private val samples = mutableListOf<ByteArray>()

  @Implementation
  fun __constructor__(path: String, format: Int) {
    this.path = path
    File(path).writeBytes(ByteArray(0))
  }

  @Implementation
  fun addTrack(format: MediaFormat): Int {
    // Only the latest format is kept and 0 is always returned, so a second track replaces the
    // first; MediaMuxer gives each added track its own index.
    this.format = format
    return 0
  }

  @Implementation fun start() = Unit

  @Implementation
  fun writeSampleData(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
    // Timestamps and flags in info are ignored; stop() gives every sample a duration of 1024
    // ticks, where MediaMuxer uses each sample's presentation time.
    samples += ByteArray(info.size).also { buffer.position(info.offset); buffer.get(it) }
  }

  @Implementation
  fun stop() {
    val rate = format!!.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    val channels = format!!.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    val duration = samples.size * 1024
    val ftyp = box("ftyp", "M4A ".toByteArray(), int(0), "M4A mp42isom".toByteArray())
    val dataStart = ftyp.size + 8
    val matrix = int(0x10000) + ByteArray(12) + int(0x10000) + ByteArray(12) + int(0x40000000)
    val config = ((2 shl 11) or (RATES.indexOf(rate) shl 7) or (channels shl 3)).let { byteArrayOf((it shr 8).toByte(), it.toByte()) }
    val esds = box("esds", int(0), byteArrayOf(3, 25) + short(1) + byteArrayOf(0, 4, 17, 0x40, 0x15) + ByteArray(11) +
      byteArrayOf(5, 2) + config + byteArrayOf(6, 1, 2))
    val mp4a = box("mp4a", ByteArray(6), short(1), ByteArray(8), short(channels), short(16), ByteArray(4), int(rate shl 16), esds)
    val stbl = box("stbl",
      box("stsd", int(0), int(1), mp4a),
      box("stts", int(0), int(1), int(samples.size), int(1024)),
      box("stsc", int(0), int(1), int(1), int(samples.size), int(1)),
      box("stsz", int(0), int(0), int(samples.size), *samples.map { int(it.size) }.toTypedArray()),
      box("stco", int(0), int(1), int(dataStart)),
    )
    val minf = box("minf", box("smhd", int(0), int(0)), box("dinf", box("dref", int(0), int(1), box("url ", int(1)))), stbl)
    val mdia = box("mdia",
      box("mdhd", int(0), int(0), int(0), int(rate), int(duration), short(0x55C4), short(0)),
      box("hdlr", int(0), int(0), "soun".toByteArray(), ByteArray(12), "SoundHandler\u0000".toByteArray()),
      minf,
    )
    val trak = box("trak", box("tkhd", int(7), int(0), int(0), int(1), int(0), int(duration), ByteArray(8), short(0), short(0),
      short(0x100), short(0), matrix, int(0), int(0)), mdia)
    val moov = box("moov", box("mvhd", int(0), int(0), int(0), int(rate), int(duration), int(0x10000), short(0x100), ByteArray(10),
      matrix, ByteArray(24), int(2)), trak)
    File(path).writeBytes(ftyp + box("mdat", *samples.toTypedArray()) + moov)
  }

  @Implementation fun release() = Unit

  private fun int(value: Int) = ByteBuffer.allocate(4).putInt(value).array()

  private fun short(value: Int) = ByteBuffer.allocate(2).putShort(value.toShort()).array()

  private fun box(type: String, vararg parts: ByteArray): ByteArray {
    val body = ByteArrayOutputStream().apply { parts.forEach(::write) }.toByteArray()
    return ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(body.size + 8); writeBytes(type); write(body) } }.toByteArray()
  }
}
