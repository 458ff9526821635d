/*
 * Pairs a session directory with its parsed manifest and byte total, the form that
 * RecoverableSessionsNewestFirst compares.
 */
package expo.modules.meetingrecordingservice

import java.io.File

data class RecoverableSessionCandidate(
    val dir: File,
    val manifest: MeetingRecordingEngine.SessionManifest,
    val totalBytes: Long
)
