/*
 * Builds, parses and repairs ADTS-framed AAC audio. header produces the 7-byte header for a
 * payload, and parseHeader decodes one at an offset; the other methods rely on parseHeader.
 * truncateIncompleteTail reads up to the last 64 KiB of a file, uses chainEnd to find where a run
 * of frames with matching params ends, and cuts the file there. copyCompleteFrames streams input
 * to output, passing on only whole frames and stopping at the first bytes that are not a header.
 */
package expo.modules.meetingrecordingservice

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile

object MeetingAdts {
  const val PROFILE_AAC_LC = 1
  const val SAMPLES_PER_FRAME = 1024
  const val HEADER_LENGTH = 7
  const val TAIL_SCAN_BYTES = 65_536
  /**
   * Largest value the 13-bit frame length field can hold, so one frame is never longer than this.
   */
  const val MAX_FRAME_LENGTH = 8191

  data class Params(
    val profile: Int,
    val samplingIndex: Int,
    val channelConfig: Int,
  ) {
    companion object {
      fun aacLc(sampleRate: Int, channels: Int): Params {
        return Params(
          profile = PROFILE_AAC_LC,
          samplingIndex = MeetingAdts.samplingIndex(sampleRate),
          channelConfig = channels.coerceIn(1, 7),
        )
      }
    }
  }

  data class FrameHeader(
    val params: Params,
    val frameLength: Int,
    val headerLength: Int,
  )

  data class TailResult(
    val originalBytes: Long,
    val keptBytes: Long,
    val verified: Boolean,
  ) {
    val truncatedBytes: Long get() = originalBytes - keptBytes
  }

  fun samplingIndex(sampleRate: Int): Int {
    val rates = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
    val index = rates.indexOf(sampleRate)
    // Rates not in the table fall back to index 3 (48000); for example 44100 maps to 4.
    return if (index >= 0) index else 3
  }

  fun header(payloadLength: Int, params: Params): ByteArray {
    val frameLength = payloadLength + HEADER_LENGTH
    // The frame length counts the header itself and is split over three bytes: a 200-byte payload
    // gives 207, stored as 0, 25 and 7 in its 2, 8 and 3 bit parts.
    return byteArrayOf(
      0xFF.toByte(),
      0xF1.toByte(),
      (((params.profile and 0x3) shl 6) or ((params.samplingIndex and 0xF) shl 2) or ((params.channelConfig shr 2) and 0x1)).toByte(),
      (((params.channelConfig and 0x3) shl 6) or ((frameLength shr 11) and 0x3)).toByte(),
      ((frameLength shr 3) and 0xFF).toByte(),
      (((frameLength and 0x7) shl 5) or 0x1F).toByte(),
      0xFC.toByte(),
    )
  }

  fun parseHeader(bytes: ByteArray, offset: Int, length: Int = bytes.size): FrameHeader? {
    if (offset < 0 || length - offset < HEADER_LENGTH) return null
    val b0 = bytes[offset].toInt() and 0xFF
    val b1 = bytes[offset + 1].toInt() and 0xFF
    // Mask 0xF6 ignores the version bit and the protection bit but requires the two layer bits to
    // be zero.
    if (b0 != 0xFF || (b1 and 0xF6) != 0xF0) return null
    val b2 = bytes[offset + 2].toInt() and 0xFF
    val b3 = bytes[offset + 3].toInt() and 0xFF
    val params = Params(
      profile = (b2 shr 6) and 0x3,
      samplingIndex = (b2 shr 2) and 0xF,
      channelConfig = ((b2 and 0x1) shl 2) or ((b3 shr 6) and 0x3),
    )
    val frameLength = ((b3 and 0x3) shl 11) or ((bytes[offset + 4].toInt() and 0xFF) shl 3) or ((bytes[offset + 5].toInt() and 0xE0) ushr 5)
    // Protection-absent bit set means no CRC, so the header is 7 bytes instead of 9.
    val headerLength = if ((b1 and 0x1) == 1) 7 else 9
    // Every accepted frame is longer than its header, so loops that step by frameLength always
    // move forward.
    if (frameLength <= headerLength) return null
    return FrameHeader(params, frameLength, headerLength)
  }

  // Looks for a start offset from which a chain of frames with the given params runs to
  // within one frame of the window's end, and returns where that chain ends.
  fun chainEnd(window: ByteArray, windowStartsFile: Boolean, params: Params): Int? {
    // Only the first 8 KiB of start offsets are tried, and the first one that works wins.
    val maxStart = minOf(window.size, 8 * 1024)
    for (start in 0 until maxStart) {
      // Away from the file start, two consecutive frames are needed so a sync-like pattern inside
      // a payload is less likely to be accepted.
      val minimumFrames = if (windowStartsFile && start == 0) 1 else 2
      var offset = start
      var frames = 0
      while (true) {
        val header = parseHeader(window, offset) ?: break
        if (header.params != params || offset + header.frameLength > window.size) break
        offset += header.frameLength
        frames += 1
      }
      // What follows the chain must fit in one frame. For example, a 65536-byte window with a
      // chain ending at 65000 returns 65000.
      if (frames >= minimumFrames && window.size - offset <= MAX_FRAME_LENGTH) return offset
    }
    return null
  }

  fun truncateIncompleteTail(file: File, params: Params): TailResult {
    if (!file.exists()) return TailResult(0, 0, true)
    try {
      RandomAccessFile(file, "rw").use { raf ->
        val original = raf.length()
        if (original == 0L) return TailResult(0, 0, true)
        val readLength = minOf(original, TAIL_SCAN_BYTES.toLong()).toInt()
        val offset = original - readLength
        val window = ByteArray(readLength)
        raf.seek(offset)
        raf.readFully(window)
        // cut is relative to the window; an offset of 0 means the window holds the whole file.
        val cut = chainEnd(window, offset == 0L, params)
        if (cut == null) {
          // With no chain, a file that is shorter than a header, or shorter than the length its
          // first frame declares, is one incomplete frame. For example, a 500-byte file whose
          // header claims 800 bytes.
          val compatibleLeadingPartialFrame =
            offset == 0L &&
              (
                readLength < HEADER_LENGTH ||
                  parseHeader(window, 0)?.let { it.params == params && it.frameLength > readLength } == true
              )
          if (compatibleLeadingPartialFrame) {
            raf.setLength(0L)
            raf.fd.sync()
            return TailResult(original, 0, true)
          }
          return TailResult(original, original, false)
        }
        val keptBytes = offset + cut
        if (keptBytes < original) {
          raf.setLength(keptBytes)
          // Syncing makes the new length reach storage before success is reported.
          raf.fd.sync()
        }
        return TailResult(original, keptBytes, true)
      }
    } catch (_: Exception) {
      // On any error the file is reported unchanged and unverified.
      val original = file.length()
      return TailResult(original, original, false)
    }
  }

  @Throws(IOException::class)
  fun copyCompleteFrames(input: InputStream, out: OutputStream): Pair<Long, Long> {
    val buffer = ByteArray(4 * 1024 * 1024)
    var pending = ByteArray(0)
    var bytesWritten = 0L
    var framesWritten = 0L

    while (true) {
      val bytesRead = try {
        // A read error counts as end of input, so frames already buffered are still written.
        input.read(buffer)
      } catch (_: IOException) {
        -1
      }
      val reachedEof = bytesRead <= 0
      // pending holds the partial frame carried over from the last read, followed by the new
      // bytes.
      if (bytesRead > 0) pending += buffer.copyOf(bytesRead)

      var offset = 0
      // Set when data that is not a valid frame header is found; copying stops there.
      var foundInvalidData = true
      while (true) {
        // A short remainder means waiting for more data, not invalid data.
        if (pending.size - offset < HEADER_LENGTH) {
          foundInvalidData = false
          break
        }
        val header = parseHeader(pending, offset) ?: break
        if (pending.size - offset < header.frameLength) {
          foundInvalidData = false
          break
        }
        offset += header.frameLength
        framesWritten += 1
      }

      if (offset > 0) {
        out.write(pending, 0, offset)
        bytesWritten += offset
        // Only the unconsumed tail is kept; whatever remains there at end of input is dropped.
        pending = pending.copyOfRange(offset, pending.size)
      }
      if (foundInvalidData || reachedEof) break
    }

    return Pair(bytesWritten, framesWritten)
  }
}
