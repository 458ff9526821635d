/*
 * Orders names by the number after "segment-", so "segment-10" follows "segment-2", unlike plain
 * string order, and names without a parsable number sort last.
 */
package expo.modules.meetingrecordingservice

import java.util.Comparator

class SegmentIndexComparator : Comparator<String> {
  override fun compare(a: String, b: String): Int =
      compareValues(
          Regex("segment-(\\d+)").find(a)?.groupValues?.get(1)?.toLongOrNull() ?: Long.MAX_VALUE,
          Regex("segment-(\\d+)").find(b)?.groupValues?.get(1)?.toLongOrNull() ?: Long.MAX_VALUE
      )
}
