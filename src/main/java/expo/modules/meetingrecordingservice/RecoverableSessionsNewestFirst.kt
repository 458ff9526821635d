/*
 * Orders candidates by manifest updatedAtMs, largest first, so the most recently updated session
 * sorts ahead, and equal times compare as equal.
 */
package expo.modules.meetingrecordingservice

import java.util.Comparator

class RecoverableSessionsNewestFirst : Comparator<RecoverableSessionCandidate> {
  override fun compare(
      a: RecoverableSessionCandidate,
      b: RecoverableSessionCandidate
  ): Int = b.manifest.updatedAtMs.compareTo(a.manifest.updatedAtMs)
}
