/*
 * Tests MeetingAdts and AdtsFrameCounter on files built from 7-byte AAC-LC ADTS headers followed
 * by a payload of 0x11 bytes. MeetingAdts writes and parses single headers, and it cuts a file
 * back to its last whole frame only when it finds a frame chain. AdtsFrameCounter keeps a frame
 * count and a byte offset between update calls. It skips leading bytes that are not a header,
 * resumes from its offset when the file grows, and restarts when the file shrinks.
 * SegmentIndexComparator orders segment file names by their number.
 */
package expo.modules.meetingrecordingservice

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class MeetingAdtsTest {
  @get:Rule val folder = TemporaryFolder()
  private val params = MeetingAdts.Params.aacLc(44100, 1)

  /**
   * Each frame is a header for `payload` bytes followed by that payload, so frame(n) is n + 7
   * bytes long.
   */
  private fun frame(payload: Int) = MeetingAdts.header(payload, params) + ByteArray(payload) { 0x11 }

  @Test
  fun headerRoundTripsAndRejectsOtherBytes() {
    val header = MeetingAdts.parseHeader(frame(100), 0)!!
    assertEquals(params, header.params)
    // The frame length counts the header too: 100 + 7 = 107.
    assertEquals(107, header.frameLength)
    assertEquals(7, header.headerLength)
    // Seven bytes of 0x11 carry no valid header, so parsing returns null instead of a header.
    assertNull(MeetingAdts.parseHeader(ByteArray(7) { 0x11 }, 0))
    assertEquals(3, MeetingAdts.samplingIndex(12345))
  }

  @Test
  fun truncatesAnIncompleteTailFrame() {
    val file = folder.newFile("audio.aac")
    // The file holds 107 + 57 whole bytes, then 40 of the 87 bytes of frame(80).
    file.writeBytes(frame(100) + frame(50) + frame(80).copyOf(40))
    val result = MeetingAdts.truncateIncompleteTail(file, params)
    assertTrue(result.verified)
    // The two whole frames make 164 bytes kept; the 40-byte partial frame is the part cut off.
    assertEquals(164L, result.keptBytes)
    assertEquals(40L, result.truncatedBytes)
    assertEquals(164L, file.length())
  }

  @Test
  fun leavesAFileWithoutAFrameChainUntouched() {
    val file = folder.newFile("noise.aac")
    // With bytes (i × 7) no frame chain is found, so the result is unverified and the file keeps
    // all 20,000 bytes.
    file.writeBytes(ByteArray(20_000) { (it * 7).toByte() })
    val result = MeetingAdts.truncateIncompleteTail(file, params)
    assertFalse(result.verified)
    assertEquals(20_000L, file.length())
    // A file holding only the start of one frame keeps nothing.
    file.writeBytes(frame(80).copyOf(30))
    // Thirty bytes hold a header but not the full 87-byte frame, so nothing is kept.
    assertEquals(0L, MeetingAdts.truncateIncompleteTail(file, params).keptBytes)
  }

  @Test
  fun frameCounterSkipsAGarbagePrefixAndResumes() {
    val file = folder.newFile("count.aac")
    // The file is 13 garbage bytes, then frames of 107 and 67 bytes, then the first 20 of the 77
    // bytes of frame(70).
    file.writeBytes(ByteArray(13) { 0x42 } + frame(100) + frame(60) + frame(70).copyOf(20))
    val counter = AdtsFrameCounter(params)
    assertTrue(counter.update(file))
    assertEquals(2L, counter.frames)
    // The offset stops at the end of the last whole frame, 13 + 107 + 67 = 187, so the partial
    // frame is read again on the next update.
    assertEquals(13L + 107 + 67, counter.offset)
    // Appending the other 57 bytes completes frame(70), and frame(10) adds one more, so the count
    // reaches 4.
    file.appendBytes(frame(70).copyOfRange(20, 77) + frame(10))
    assertTrue(counter.update(file))
    assertEquals(4L, counter.frames)
    // A file that shrank is counted again from its start.
    File(file.path).writeBytes(frame(5))
    counter.update(file)
    assertEquals(1L, counter.frames)
  }

  @Test
  fun legacySegmentsOrderByTheirNumber() {
    assertEquals(
      listOf("segment-2.aac", "segment-10.aac", "notes.aac"),
      listOf("notes.aac", "segment-10.aac", "segment-2.aac").sortedWith(SegmentIndexComparator()),
    )
  }
}
