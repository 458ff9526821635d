package expo.modules.meetingrecordingservice

import java.io.File
import java.io.RandomAccessFile
import kotlin.math.max

/**
 * Counts complete ADTS frames matching [params], resuming from the last parsed byte offset.
 */
internal class AdtsFrameCounter(private val params: MeetingAdts.Params) {
  var frames: Long = 0
    private set

  /**
   * Byte position where the next scan resumes; everything before it was either counted as frames
   * or skipped as non-matching data.
   */
  var offset: Long = 0
    private set

  /** Reusable read buffer for file I/O. */
  private val readBuffer by lazy(LazyThreadSafetyMode.NONE) { ByteArray(256 * 1024) }

  fun reset() {
    frames = 0
    offset = 0
  }

  fun seed(file: File, checkpointFrames: Long, checkpointBytes: Long) {
    reset()
    // Ignore a checkpoint that is out of range, or whose following bytes do not start with a header
    // matching these params.
    val length = file.length()
    if (checkpointFrames <= 0 || checkpointBytes <= 0 || checkpointBytes > length) {
      return
    }
    // A checkpoint exactly at end of file has no following bytes to check and is accepted as is.
    if (checkpointBytes < length) {
      val first = ByteArray(MeetingAdts.HEADER_LENGTH)
      val valid =
        try {
          RandomAccessFile(file, "r").use { input ->
            input.seek(checkpointBytes)
            input.read(first) == first.size &&
              MeetingAdts.parseHeader(first, 0)?.params == params
          }
        } catch (e: Exception) {
          false
        }
      if (!valid) {
        return
      }
    }
    frames = checkpointFrames
    offset = checkpointBytes
  }

  /** Returns whether any new frame was counted. */
  fun update(file: File): Boolean {
    val length = file.length()
    // The file shrank, so the saved position no longer applies; count again from the start.
    if (length < offset) {
      reset()
    }
    if (length - offset < MeetingAdts.HEADER_LENGTH) {
      return false
    }
    val initialFrames = frames

    try {
      RandomAccessFile(file, "r").use { input ->
        val buffer = readBuffer
        while (true) {
          val remaining = input.length() - offset
          if (remaining < MeetingAdts.HEADER_LENGTH) {
            break
          }
          input.seek(offset)
          // With 600 KiB remaining and a 256 KiB buffer, 262144 bytes are read and the loop runs
          // again for the rest.
          val wanted = minOf(remaining, buffer.size.toLong()).toInt()
          val bytesRead = input.read(buffer, 0, wanted)
          if (bytesRead < MeetingAdts.HEADER_LENGTH) {
            break
          }
          var index = 0
          while (bytesRead - index >= MeetingAdts.HEADER_LENGTH) {
            val header = MeetingAdts.parseHeader(buffer, index, bytesRead)
            if (header != null && header.params == params) {
              if (bytesRead - index >= header.frameLength) {
                index += header.frameLength
                frames += 1
                continue
              }
            } else {
              // Skip ahead to the next plausible header, or leave only a header-sized tail unscanned.
              index++
              val resync = resync(buffer, index, bytesRead)
              if (resync >= 0) {
                index = resync
                continue
              }
              // For bytesRead 1000 this sets index to 993, so the last 7 bytes are scanned again
              // once more data arrives.
              index = max(index, bytesRead - MeetingAdts.HEADER_LENGTH)
            }
            // A matching header whose frame is not fully buffered stops the scan at its start.
            break
          }
          offset += index
          // No progress, or a read that reached end of file, ends the pass; index 0 would
          // otherwise reread the same bytes forever.
          if (index == 0 || bytesRead < wanted || wanted < buffer.size) {
            break
          }
        }
      }
    } catch (e: Exception) {
      // Frames counted before an I/O failure are kept and reported.
      return frames > initialFrames
    }
    return frames > initialFrames
  }

  private fun resync(buffer: ByteArray, from: Int, length: Int): Int {
    var syncWord = from
    while (syncWord <= length - MeetingAdts.HEADER_LENGTH) {
      val header = MeetingAdts.parseHeader(buffer, syncWord, length)
      if (header != null && header.params == params) {
        val nextFrame = syncWord + header.frameLength
        val nextHeader = MeetingAdts.parseHeader(buffer, nextFrame, length)
        // Before the buffer's less-than-one-header suffix, require two consecutive valid headers
        // to reduce accidental syncword collisions in body data.
        if (nextFrame >= length - MeetingAdts.HEADER_LENGTH || (nextHeader != null && nextHeader.params == params)) {
          return syncWord
        }
      }
      syncWord++
    }
    return -1
  }
}
