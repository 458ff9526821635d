/*
 * Records microphone audio into one ADTS AAC file per session directory under
 * filesDir/MeetingRecordings, capturing first with MediaRecorder and switching to
 * MeetingAdtsEncoder on the same file when the recorder errors, stalls, fails to resume or the
 * system takes the input. A main-looper watchdog ticks every second to track duration, growth,
 * free space and microphone ownership, and a checkpoint tick every ten seconds fsyncs the audio
 * and rewrites session.json, so an interrupted process leaves a session that can be resumed.
 * Public entry points lock on the object; stopRecording closes capture under the lock and then
 * remuxes the ADTS file to an m4a outside it. finalizingSessionNames marks sessions being remuxed,
 * so listing, resuming and finalizing skip them. Leftover sessions can be listed (which also
 * deletes tiny or superseded ones), resumed, finalized, discarded or sealed with
 * boundarySuspended.
 */
package expo.modules.meetingrecordingservice

import android.content.Context
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.UUID

import kotlin.math.log10
import kotlin.math.roundToLong

import org.json.JSONObject

object MeetingRecordingEngine {
  private const val TAG = "MeetingRecording"
  private const val AUDIO_FILE_NAME = "audio.aac"
  private const val SAMPLE_RATE = 48000
  private const val CHANNELS = 1
  private const val BIT_RATE = 192_000
  /**
   * Default cap on recorded audio: 4 × 60 × 60 × 1000 = 14,400,000 ms, checked by the watchdog
   * against the frame-derived duration, not wall-clock time.
   */
  private const val DEFAULT_MAX_DURATION_MS = 4L * 60L * 60L * 1000L
  // 磁盘 checkpoint 周期
  private const val CHECKPOINT_INTERVAL_MS = 10_000L

  /**
   * Shared by frame counting and every tail truncation, so recorder and encoder output are parsed
   * with the same sample-rate and channel settings.
   */
  private val adtsParams = MeetingAdts.Params.aacLc(SAMPLE_RATE, CHANNELS)
  /**
   * Both the checkpoint and the watchdog runnables are posted here, so their ticks run on the main
   * thread and must take the object lock before touching session state.
   */
  private val checkpointHandler = Handler(Looper.getMainLooper())
  private val checkpointRunnable = object : Runnable {
    override fun run() {
      // The lock keeps a checkpoint from interleaving with stop, suspend or discard while they
      // release capture and clear the session.
      synchronized(MeetingRecordingEngine) {
        updateLastKnownDurationMillis()
        syncAudioFileLocked()
        writeSessionManifest()
      }
      // Reposts itself on every run; the loop ends only when stopCheckpointTimer removes the
      // pending callback.
      checkpointHandler.postDelayed(this, CHECKPOINT_INTERVAL_MS)
    }
  }

  /**
   * Set by startRecording, resumeRecoverableSession and markServiceRunning; discardRecording
   * reports it as it stands without changing it.
   */
  @Volatile
  var running: Boolean = false
    private set
  /**
   * Only maxDurationSec is read from this here (see maxDurationMillis).
   */
  @Volatile
  var notificationConfig: JSONObject? = null
  // Invoked after the recording state changes.
  @Volatile
  var stateListener: (() -> Unit)? = null

  /**
   * Non-null exactly while a session is open; most status predicates and guards test this first.
   */
  private var sessionDir: File? = null
  /**
   * Wall-clock start stored in the manifest; on resume it is taken from the manifest so the
   * original start time is kept.
   */
  private var sessionStartedAtMs: Long = 0
  /**
   * Caller metadata plus the engine's own cleanSuspended and boundarySuspended flags; written into
   * session.json under "meta".
   */
  private var sessionMeta: JSONObject = JSONObject()
  private var currentAudioFile: File? = null
  /**
   * The encoder is only started once this has been released (switchToEncoderLocked) or was already
   * null, so the code paths do not run both sources at once.
   */
  private var recorder: MediaRecorder? = null
  private var encoder: MeetingAdtsEncoder? = null
  /**
   * Tracks complete ADTS frames and the byte offset reached in the file; duration, packetCount and
   * audioBytes all come from it.
   */
  private val frameCounter = AdtsFrameCounter(adtsParams)
  private var lastKnownDurationMillis: Long = 0
  private var userPaused = false
  /**
   * Capture should be running but no source is producing audio (system holds the mic, encoder
   * failed or stalled); cleared again once the file grows with the encoder running.
   */
  private var interrupted = false
  /**
   * Once set, capture for this session is over for good: it is only reset by clearSessionState,
   * and every capture-restart path checks it first.
   */
  private var captureEndedReason: String? = null
  /**
   * Stall detection compares against this; it is refreshed on growth, on start of either source
   * and on resume so paused time is not counted.
   */
  private var lastGrowthAtMs = 0L
  /**
   * Watchdog restarts a missing encoder only when ENCODER_RETRY_INTERVAL_MS has passed since this.
   */
  private var lastEncoderRetryAtMs = 0L
  /**
   * A session directory that deleteRecursively could not remove; retried by the next
   * discardRecording.
   */
  private var pendingDiscardDir: File? = null
  private var checkpointStarted = false

  // 硬上限；可由 notificationConfig.maxDurationSec 覆盖
  private val maxDurationMillis: Long
    get() {
      // Example: maxDurationSec = 3600 gives 3,600,000 ms; a missing key, 0 or a negative value
      // falls back to the 4-hour default.
      val sec = notificationConfig?.optLong("maxDurationSec", 0) ?: 0L
      return if (sec > 0) sec * 1000 else DEFAULT_MAX_DURATION_MS
    }

  /**
   * Cached by rememberAudioManager; while it is null systemHoldsMic reports false because the when
   * falls to its else branch.
   */
  @Volatile
  private var audioManager: AudioManager? = null

  @Synchronized
  fun markServiceRunning(value: Boolean) {
    running = value
    if (value) startCheckpointTimer() else stopCheckpointTimer()
  }

  @Synchronized
  fun startRecording(context: Context, meta: Map<String, Any?>? = null): Map<String, Any?> {
    running = true
    rememberAudioManager(context)
    startCheckpointTimer()

    if (sessionDir != null) {
      // A session is already open: resume a user-paused capture instead of
      // starting a new session.
      if (userPaused && captureEndedReason == null) {
        userPaused = false
        resumeCaptureLocked("resume-existing")
      }
      notifyState()
      // Returned even when the existing session's capture has ended, so callers cannot start a
      // second session on top of an open one.
      return recordingStatus("native-record-resume-existing")
    }

    val dir = createSessionDirectory(context)
    val file = File(dir, AUDIO_FILE_NAME)
    // 单一连续文件
    val recorder = try { buildRecorder(context, file) } catch (error: Exception) { dir.deleteRecursively(); throw error }
    // Engine state is assigned only after start() succeeds, so a throw here leaves sessionDir
    // null; the recorder is released and the empty directory removed.
    try { recorder.start() } catch (error: Exception) { recorder.release(); dir.deleteRecursively(); throw error }

    sessionDir = dir
    sessionStartedAtMs = System.currentTimeMillis()
    // Null values are dropped before building the JSONObject, so absent keys stay absent in
    // session.json.
    sessionMeta = if (meta == null) JSONObject() else JSONObject(meta.filterValues { it != null })
    currentAudioFile = file
    this.recorder = recorder
    // Counting restarts at zero for the fresh file; stale counts from a previous session would
    // inflate duration.
    frameCounter.reset()
    lastGrowthAtMs = SystemClock.elapsedRealtime()
    lastKnownDurationMillis = 0
    userPaused = false
    interrupted = false
    captureEndedReason = null
    // The manifest is written at once, so a crash before the first checkpoint still leaves a
    // listable session directory.
    writeSessionManifest()
    startWatchdog()
    notifyState()
    return recordingStatus("native-record-started")
  }

  @Synchronized
  fun pauseRecording(): Map<String, Any?> {
    if (sessionDir != null && !userPaused && captureEndedReason == null) {
      try {
        // If the recorder refuses to pause, nothing is changed and a distinct reason is returned;
        // the encoder is not touched in that case.
        recorder?.pause()
      } catch (error: Exception) {
        Log.w(TAG, "pause failed, keeping recording state: $error")
        notifyState()
        return recordingStatus("native-record-pause-failed")
      }
      encoder?.pause()
      // Duration is refreshed before the pause flag is set, so the reported length includes the
      // last frames written.
      updateLastKnownDurationMillis()
      userPaused = true
    }
    writeSessionManifest()
    notifyState()
    return recordingStatus("native-record-paused")
  }

  @Synchronized
  fun resumeRecording(): Map<String, Any?> {
    if (sessionDir != null && userPaused && captureEndedReason == null) {
      userPaused = false
      resumeCaptureLocked("user-resume")
    }
    notifyState()
    return recordingStatus(if (interrupted) "native-record-resume-interrupted" else "native-record-resumed")
  }

  /**
   * Tries the sources in order: resume the MediaRecorder, falling over to the encoder if that
   * throws; else resume the current encoder; else stop it and start a new one. With neither
   * present a new encoder is started.
   */
  private fun resumeCaptureLocked(reason: String) {
    // Time spent paused must not count as a stall, otherwise the next watchdog tick would treat
    // the paused gap as lost growth.
    lastGrowthAtMs = SystemClock.elapsedRealtime()
    val activeRecorder = recorder
    if (activeRecorder != null) {
      try {
        activeRecorder.resume()
        return
      } catch (error: Exception) {
        Log.w(TAG, "MediaRecorder resume failed, switching to encoder: $error")
        switchToEncoderLocked("resume-failed")
        return
      }
    }
    val activeEncoder = encoder
    if (activeEncoder != null) {
      if (activeEncoder.resume()) return
      // An encoder that cannot resume is dropped first, because startEncoderLocked returns early
      // while encoder is non-null.
      stopEncoderLocked()
    }
    startEncoderLocked(reason)
  }

  // Snapshot taken synchronously (capture released, manifest written, session state
  // cleared) so startRecording() may begin a NEW session the moment this returns; the
  // slow finalize then runs outside the lock on the returned snapshot.
  private data class FinalizeJob(val dir: File?, val durationMillis: Long)

  @Synchronized
  private fun closeSessionForStop(): FinalizeJob {
    releaseCaptureLocked()
    writeSessionManifest()
    val job = FinalizeJob(sessionDir, lastKnownDurationMillis)
    // Mark the session as in-flight finalize so a concurrent listRecoverableSessions
    // skips it. Cleared when stopRecording's finalize completes.
    job.dir?.name?.let { finalizingSessionNames.add(it) }
    clearSessionState()
    return job
  }

  fun stopRecording(context: Context): Map<String, Any?> {
    // Close the capture synchronously, clear the session state so a new recording
    // can start immediately, and report the stop before the potentially slow mux.
    val job = closeSessionForStop()
    notifyState()
    // No session was open; the reported duration is whatever lastKnownDurationMillis held.
    if (job.dir == null) {
      return finalizedStatus(output = null, durationMillis = job.durationMillis, reason = "native-record-stopped-empty")
    }
    // Slow final mux runs here, outside the synchronized lock.
    try {
      // finalizeSession may delete the directory itself (no audio or corrupt); each failure type
      // maps to its own reason below.
      val output = finalizeSession(context, job.dir, job.durationMillis)
      return finalizedStatus(output.file, output.durationMillis, "native-record-stopped")
    } catch (error: InsufficientStorageException) {
      Log.w(TAG, "finalize postponed, not enough free space: $error")
      return finalizedStatus(output = null, job.durationMillis, "native-record-finalize-no-space")
    } catch (error: CorruptRecordingException) {
      // A fully corrupt session is discarded; the reason exposes this non-success path.
      Log.w(TAG, "finalize failed, corrupt session discarded: $error")
      return finalizedStatus(output = null, job.durationMillis, "native-record-finalize-corrupt")
    } catch (error: Exception) {
      Log.w(TAG, "finalize failed: $error")
      return finalizedStatus(output = null, job.durationMillis, "native-record-finalize-failed")
    } finally {
      // finalizingSessionNames is mutated only under the lock, matching the reads in listing and
      // resume.
      synchronized(this) {
        // Finalize is over (successful or not): clear the in-flight marker.
        job.dir?.name?.let { finalizingSessionNames.remove(it) }
      }
    }
  }

  @Synchronized
  fun suspendRecording(): Map<String, Any?> {
    val preservedDuration: Long
    releaseCaptureLocked()
    // Marked in meta so the flag is persisted by the following manifest write;
    // resumeRecoverableSession removes it again.
    sessionMeta.put("cleanSuspended", true)
    writeSessionManifest()
    preservedDuration = lastKnownDurationMillis
    // Reads the duration before clearing, since clearSessionState drops the file reference that
    // refreshes it.
    clearSessionState()
    // The session stays on disk marked cleanSuspended instead of being finalized.
    notifyState()
    return finalizedStatus(output = null, durationMillis = preservedDuration, reason = "native-record-suspended")
  }

  // Seals the active session, every finalizing session and every other recoverable
  // session with boundarySuspended, so default listings no longer return them.
  fun suspendRecordingForBoundary(context: Context): Map<String, Any?> {
    var preservedDuration = 0L
    var finalizingNames: Set<String> = emptySet()
    synchronized(this) {
      releaseCaptureLocked()
      sessionMeta.put("boundarySuspended", true)
      writeSessionManifest()
      preservedDuration = lastKnownDurationMillis
      // Copied before clearing so sessions being remuxed right now are sealed too, even though
      // listRecoverableSessions skips them.
      finalizingNames = finalizingSessionNames.toSet()
      clearSessionState()
    }

    for (name in finalizingNames) {
      // Sealing a session that a running finalize later marks consumed is possible;
      // markSessionConsumed merges into the on-disk manifest, so the meta flag survives.
      markSessionBoundarySuspended(File(recordingsRoot(context), name))
    }

    // This listing also prunes: it deletes undersized sessions and older sessions per owner before
    // the rest are sealed. includeFinalized makes finalized sessions sealed as well.
    for (session in listRecoverableSessions(context, includeFinalized = true, includeSealed = true) ?: emptyList()) {
      val name = session["id"] as? String ?: continue
      markSessionBoundarySuspended(File(recordingsRoot(context), name))
    }

    notifyState()
    return finalizedStatus(
      output = null,
      durationMillis = preservedDuration,
      reason = "native-record-suspended-boundary",
    )
  }

  // Releases the capture and deletes the session directory. A directory that could
  // not be removed is remembered and retried on the next discard.
  @Synchronized
  fun discardRecording(): Map<String, Any?> {
    releaseCaptureLocked()

    // Retry a directory a previous discard could not remove.
    val stalePending = pendingDiscardDir
    var sessionRemoved = true
    if (stalePending != null) {
      // Success is judged by exists() afterwards, because deleteRecursively can remove part of a
      // tree and still leave the directory.
      stalePending.deleteRecursively()
      if (stalePending.exists()) {
        sessionRemoved = false
      } else {
        pendingDiscardDir = null
      }
    }

    sessionDir?.let { dir ->
      dir.deleteRecursively()
      if (dir.exists()) {
        // Only one pending directory is remembered; a new failure replaces any older one still
        // held.
        pendingDiscardDir = dir
        sessionRemoved = false
      }
    }
    clearSessionState()
    notifyState()
    return mapOf("running" to running, "removed" to sessionRemoved)
  }

  @Synchronized
  fun setSessionMeta(meta: Map<String, Any?>) {
    // Without an open session the call is ignored, so metadata cannot be attached to a closed or
    // recovered session this way.
    if (sessionDir == null) return
    // Replaces the whole meta object, so flags such as boundarySuspended set on the live session
    // are dropped unless the caller sends them again.
    sessionMeta = JSONObject(meta.filterValues { it != null })
    updateLastKnownDurationMillis()
    writeSessionManifest()
    notifyState()
  }

  @Synchronized
  fun getRecordingStatus(): Map<String, Any?> {
    return recordingStatus("native-record-status")
  }

  // Owner id from the session meta, or null when the manifest carries no ownerUserId.
  private fun sessionOwnerId(manifest: SessionManifest): String? {
    val raw = manifest.meta.optString("ownerUserId", "")
    return if (raw.isNotEmpty()) raw else null
  }

  // Boundary-sealed and ownerless sessions are never pruned by the per-owner
  // newest-wins pass.
  private fun sessionIsProtectedFromPrune(manifest: SessionManifest): Boolean =
    manifest.meta.optBoolean("boundarySuspended", false) || sessionOwnerId(manifest) == null

  // Lists resumable sessions other than the active or finalizing ones. Sessions with
  // too little audio are deleted, and unprotected sessions keep only the newest one per
  // owner (older ones are deleted). `includeFinalized` appends finalized sessions whose
  // m4a still exists; `includeSealed` keeps boundary-suspended sessions in the list.
  @Synchronized
  fun listRecoverableSessions(
    context: Context,
    includeFinalized: Boolean = false,
    includeSealed: Boolean = false,
  ): List<Map<String, Any?>>? {
    val root = recordingsRoot(context)
    // A copy, so adds or removes during this pass do not change the set being filtered.
    val activeFinalizingNames = HashSet(finalizingSessionNames)
    val dirs = root.listFiles()
      ?.filter {
        it.isDirectory &&
          it.name.startsWith("session-") &&
          it.name != sessionDir?.name &&
          it.name !in activeFinalizingNames
      }
      ?: return null
    val candidates = ArrayList<RecoverableSessionCandidate>()
    val finalizedSessions = ArrayList<Map<String, Any?>>()
    for (dir in dirs) {
      val manifest = readSessionManifest(dir)
      // A finalized session's audio.aac is already gone, so it gets its own branch
      // before the incomplete-session discard path.
      val finalizedM4a = if (manifest.finalized) resolvedOutputFile(context, manifest) else null
      if (finalizedM4a != null) {
        if (includeFinalized) {
          finalizedSessions.add(
            mapOf(
              "id" to dir.name,
              "lastKnownDurationMillis" to manifest.lastKnownDurationMillis.toDouble(),
              "startedAtMs" to manifest.startedAtMs.toDouble(),
              "updatedAtMs" to manifest.updatedAtMs.toDouble(),
              "segmentCount" to 0,
              "totalBytes" to finalizedM4a.length().toDouble(),
              "meta" to jsonToMap(manifest.meta),
              // Distinguishes this from a recoverable audio.aac.
              "finalized" to true,
              "outputUrl" to "file://${finalizedM4a.absolutePath}",
            )
          )
        }
        continue
      }
      val totalBytes = sessionTotalBytes(dir, manifest.audioFiles)
      // Example: an audio.aac of 800 bytes is under the 1,024-byte minimum and its directory is
      // deleted, even if it is sealed or ownerless.
      if (totalBytes < MIN_SESSION_BYTES) {
        dir.deleteRecursively()
        continue
      }
      candidates.add(RecoverableSessionCandidate(dir, manifest, totalBytes))
    }
    // Newest first, so the first session seen for an owner is the one kept.
    candidates.sortWith(RecoverableSessionsNewestFirst())
    // Protected sessions are exempt from per-owner pruning but still pass through the size check
    // above.
    val protected = candidates.filter { sessionIsProtectedFromPrune(it.manifest) }
    val unprotected = candidates.filterNot { sessionIsProtectedFromPrune(it.manifest) }
    val seen = HashSet<String>()
    val nominees = ArrayList<RecoverableSessionCandidate>()
    for (candidate in unprotected) {
      // Unprotected sessions always have an owner, since a null owner makes a session protected;
      // the continue only satisfies the type.
      val ownerId = sessionOwnerId(candidate.manifest) ?: continue
      // Example: sorted owners A(newer), A(older), B: the first A and B become nominees, the older
      // A directory is deleted.
      if (!seen.add(ownerId)) {
        candidate.dir.deleteRecursively()
      } else {
        nominees.add(candidate)
      }
    }
    // Nominees come first, then protected sessions, each group in newest-first order.
    val sessions: List<Map<String, Any?>> = (nominees + protected)
      .filter { includeSealed || !it.manifest.meta.optBoolean("boundarySuspended", false) }
      .map { candidate ->
        mapOf(
          "id" to candidate.dir.name,
          "lastKnownDurationMillis" to candidate.manifest.lastKnownDurationMillis.toDouble(),
          "startedAtMs" to candidate.manifest.startedAtMs.toDouble(),
          "updatedAtMs" to candidate.manifest.updatedAtMs.toDouble(),
          "segmentCount" to candidate.manifest.audioFiles.size,
          "totalBytes" to candidate.totalBytes.toDouble(),
          "meta" to jsonToMap(candidate.manifest.meta),
        )
      }
    // Finalized entries are appended after the resumable ones and carry "finalized" and
    // "outputUrl" instead of resumable audio.
    return if (includeFinalized) sessions + finalizedSessions else sessions
  }

  @Synchronized
  fun resumeRecoverableSession(
    context: Context,
    sessionId: String,
  ): Map<String, Any?> {
    // Refuses while any capture or session is live, so the recovered session cannot share the
    // engine with a running one.
    check(recorder == null && encoder == null && sessionDir == null) {
      "another recording is active"
    }
    check(sessionId !in finalizingSessionNames) {
      "another recording is active"
    }
    val dir = File(recordingsRoot(context), sessionId)
    check(dir.exists()) { "session not found" }
    // A finalized session has no resumable audio left.
    check(!readSessionManifest(dir).finalized) { "session not found" }
    // Merges legacy segment files into audio.aac first; throws if nothing could be merged, before
    // any engine state is changed.
    val manifest = migrateLegacySegmentsIfNeeded(dir)

    running = true
    rememberAudioManager(context)
    startCheckpointTimer()

    val file = File(dir, AUDIO_FILE_NAME)
    // A crash/power loss can leave partial ADTS bytes while JSON checkpoint is
    // behind. Recover every complete frame before resuming capture.
    val recovery = MeetingAdts.truncateIncompleteTail(file, adtsParams)
    if (recovery.truncatedBytes > 0L || !recovery.verified) {
      Log.i(
        TAG,
        "tail-truncated(recover) bytes=${recovery.truncatedBytes} verified=${recovery.verified}"
      )
    }
    // The counter is reset and then seeded from the manifest's packetCount and audioBytes together
    // with the file, so duration continues from the recovered length.
    frameCounter.reset()
    frameCounter.seed(file, manifest.packetCount, manifest.audioBytes)
    sessionDir = dir
    sessionStartedAtMs = manifest.startedAtMs
    sessionMeta = manifest.meta
    // The flag is removed from the live meta, so the next manifest write marks the session as in
    // use again.
    sessionMeta.remove("cleanSuspended")
    currentAudioFile = file
    userPaused = false
    interrupted = false
    captureEndedReason = null
    // The existing file is continued through the encoder; on failure the session fields are
    // cleared while the directory stays on disk for a later attempt.
    if (!startEncoderLocked("recover")) {
      clearSessionState()
      throw IllegalStateException("audio capture start failed on recover")
    }
    updateLastKnownDurationMillis()
    writeSessionManifest()
    startWatchdog()
    notifyState()
    return recordingStatus("native-record-recovered")
  }

  // Finalizes a listed session, or returns its output when it is already finalized.
  fun finalizeRecoverableSession(
    context: Context,
    sessionId: String,
  ): Map<String, Any?> {
    synchronized(this) {
      // Rejects the active session and one already being finalized, so two remuxes of the same
      // directory cannot run at once.
      check(sessionId != sessionDir?.name && sessionId !in finalizingSessionNames) { "session is currently active" }
      finalizingSessionNames.add(sessionId)
    }
    try {
      val dir = File(recordingsRoot(context), sessionId)
      val manifest = readSessionManifest(dir)
      val finalized = if (manifest.finalized) resolvedOutputFile(context, manifest) else null
      if (finalized != null) {
        // Prefers the duration read from the m4a; 0 from the probe falls back to the manifest
        // value.
        val recoveredDuration = probeDurationMillis(finalized)
          .takeIf { it > 0 }
          ?: manifest.lastKnownDurationMillis
        return mapOf(
          "url" to "file://${finalized.absolutePath}",
          "durationMillis" to recoveredDuration.toDouble(),
        )
      }
      // Runs outside the lock; the finalizing marker added above keeps listing, resume and a
      // second finalize away meanwhile.
      val output = finalizeSession(context, dir, manifest.lastKnownDurationMillis)
      return mapOf(
        "url" to "file://${output.file.absolutePath}",
        "durationMillis" to output.durationMillis.toDouble(),
      )
    } finally {
      synchronized(this) {
        finalizingSessionNames.remove(sessionId)
      }
    }
  }

  // Deletes a session directory. Unless `keepOutput` is set, its finalized m4a is
  // deleted too. Returns false for the active session or when the directory remains.
  @Synchronized
  fun discardRecoverableSession(context: Context, sessionId: String, keepOutput: Boolean = false): Boolean {
    // The active session cannot be deleted here; discardRecording handles that.
    if (sessionId == sessionDir?.name) return false
    val dir = File(recordingsRoot(context), sessionId)
    if (!keepOutput) {
      // For a directory that does not exist, readSessionManifest returns a non-finalized manifest,
      // so nothing is deleted here.
      resolvedOutputFile(context, readSessionManifest(dir))?.delete()
    }
    dir.deleteRecursively()
    return !dir.exists()
  }

  @Synchronized
  fun suspendForTermination() {
    if (sessionDir == null) return
    releaseCaptureLocked()
    sessionMeta.put("cleanSuspended", true)
    writeSessionManifest()
    clearSessionState()
  }

  private fun buildRecorder(context: Context, output: File): MediaRecorder {
    val recorder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(context)
      } else {
        @Suppress("DEPRECATION")
        MediaRecorder()
      }
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
    // ADTS output lets the file be cut after any complete frame and continued by the encoder with
    // the same framing.
    recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    recorder.setAudioSamplingRate(SAMPLE_RATE)
    recorder.setAudioChannels(CHANNELS)
    recorder.setAudioEncodingBitRate(BIT_RATE)
    recorder.setOutputFile(output.absolutePath)
    // The identity check ignores errors from a recorder that has already been replaced or
    // released, so a stale callback cannot switch the current session.
    recorder.setOnErrorListener { _, what, extra ->
      Log.w(TAG, "MediaRecorder error what=$what extra=$extra, switching to encoder")
      synchronized(this) {
        if (this.recorder === recorder) {
          switchToEncoderLocked("media-recorder-error-$what")
        }
      }
      // Called after leaving the lock, so the listener does not run inside the synchronized block.
      notifyState()
    }
    // Reaching the maximum file size ends capture as "write-failed"; other info codes are ignored.
    recorder.setOnInfoListener { _, what, _ ->
      // The file cannot grow any more.
      if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
        synchronized(this) {
          if (this.recorder === recorder) {
            endCaptureLocked("write-failed")
          }
        }
      }
    }
    // A failed prepare releases the native recorder before rethrowing, and startRecording then
    // removes the new directory.
    try { recorder.prepare() } catch (error: Exception) { recorder.release(); throw error }
    return recorder
  }

  /**
   * The field is cleared before stop and release, so callbacks arriving meanwhile fail their
   * identity check.
   */
  private fun releaseMediaRecorderLocked() {
    val activeRecorder = recorder ?: return
    recorder = null
    try {
      // stop can throw, for example when no audio was captured; that is logged and release still
      // runs.
      activeRecorder.stop()
    } catch (error: Exception) {
      Log.w(TAG, "recorder stop failed: $error")
    }
    try {
      activeRecorder.release()
    } catch (error: Exception) {
      Log.w(TAG, "recorder release failed: $error")
    }
  }

  private fun stopEncoderLocked() {
    val activeEncoder = encoder ?: return
    // Cleared before stop for the same reason as the recorder: the encoder's callbacks compare
    // against this field.
    encoder = null
    activeEncoder.stop()
  }

  /**
   * The watchdog stops first so no tick restarts a source mid-release; the file is synced and only
   * then counted, so the duration covers everything flushed.
   */
  private fun releaseCaptureLocked() {
    stopWatchdog()
    releaseMediaRecorderLocked()
    stopEncoderLocked()
    syncAudioFileLocked()
    updateLastKnownDurationMillis()
  }

  // Drops MediaRecorder, truncates any incomplete tail frame and continues the same
  // file with the encoder.
  private fun switchToEncoderLocked(reason: String, startImmediately: Boolean = true) {
    // Runs even for an ended or closed session, so a failing recorder is always released.
    releaseMediaRecorderLocked()
    val file = currentAudioFile ?: return
    if (sessionDir == null || captureEndedReason != null) return
    // MediaRecorder may have left a partial last frame; cutting it keeps the file a clean run of
    // frames before the encoder appends.
    val truncation = MeetingAdts.truncateIncompleteTail(file, adtsParams)
    Log.w(
      TAG,
      "switch to encoder ($reason), tail-truncated bytes=${truncation.truncatedBytes} verified=${truncation.verified}"
    )
    updateLastKnownDurationMillis()
    markInterruptedLocked(reason)
    // With startImmediately false (system took the input) the watchdog retries later, once input
    // is free and the retry interval has passed.
    if (startImmediately && !userPaused) {
      startEncoderLocked(reason)
    }
  }

  private fun startEncoderLocked(reason: String): Boolean {
    // Idempotent: a running encoder counts as success.
    if (encoder != null) return true
    // Starting would fail or capture silence while a call owns the mic; marking interrupted resets
    // the retry clock.
    if (systemHoldsMic()) {
      markInterruptedLocked("system-holds-mic")
      return false
    }
    val file = currentAudioFile ?: return false
    lastEncoderRetryAtMs = SystemClock.elapsedRealtime()
    // lateinit lets the callbacks compare against the instance that is being constructed.
    lateinit var createdEncoder: MeetingAdtsEncoder
    createdEncoder = MeetingAdtsEncoder(
      file,
      SAMPLE_RATE,
      CHANNELS,
      BIT_RATE,
      { error ->
        synchronized(this) {
          if (this.encoder === createdEncoder) {
            Log.w(TAG, "encoder write failed: $error")
            endCaptureLocked(if (file.exists()) "write-failed" else "file-missing")
          }
        }
      },
      { cause ->
        synchronized(this) {
          if (this.encoder === createdEncoder) {
            stopEncoderLocked()
            markInterruptedLocked(cause)
          }
        }
      },
    )
    if (!createdEncoder.start()) {
      markInterruptedLocked("encoder-start-failed-$reason")
      return false
    }
    encoder = createdEncoder
    // Keeps a user pause in effect on an encoder started while paused.
    if (userPaused) createdEncoder.pause()
    lastGrowthAtMs = SystemClock.elapsedRealtime()
    notifyState()
    return true
  }

  private fun rememberAudioManager(context: Context) {
    if (audioManager == null) {
      // Stored in a long-lived object, so the application context is used rather than the caller's
      // context.
      audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }
  }

  private fun systemHoldsMic(): Boolean {
    // Call-related audio modes mean the system currently owns the microphone.
    return try {
      // Any exception while reading the mode is treated as the mic being free.
      when (audioManager?.mode) {
        AudioManager.MODE_IN_CALL,
        AudioManager.MODE_IN_COMMUNICATION,
        AudioManager.MODE_CALL_SCREENING,
        AudioManager.MODE_CALL_REDIRECT,
        AudioManager.MODE_COMMUNICATION_REDIRECT,
        -> true
        else -> false
      }
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Listeners are told only on the transition into interrupted; repeated calls just log and push
   * back the next retry.
   */
  private fun markInterruptedLocked(reason: String) {
    Log.w(TAG, "capture interrupted: $reason")
    if (!interrupted) {
      interrupted = true
      notifyState()
    }
    // The next encoder retry is measured from now.
    lastEncoderRetryAtMs = SystemClock.elapsedRealtime()
  }

  /**
   * Terminal stop of capture for the session: idempotent, keeps sessionDir so the session can
   * still be stopped and finalized, and clears interrupted because no capture is expected any
   * more.
   */
  private fun endCaptureLocked(reason: String) {
    if (sessionDir == null || captureEndedReason != null) return
    Log.w(TAG, "capture ended: $reason")
    captureEndedReason = reason
    interrupted = false
    releaseMediaRecorderLocked()
    stopEncoderLocked()
    syncAudioFileLocked()
    updateLastKnownDurationMillis()
    writeSessionManifest()
    notifyState()
  }

  /**
   * Checks run in order: duration cap, missing file, user pause, free space, system input, stall,
   * encoder retry; each terminal or handling branch returns.
   */
  private fun watchdogTickLocked() {
    val file = currentAudioFile ?: return
    if (sessionDir == null || captureEndedReason != null) return
    updateLastKnownDurationMillis()
    // Example: with the default cap, 14,400,000 ms of counted audio ends capture as "max-duration"
    // on that tick.
    if (lastKnownDurationMillis >= maxDurationMillis) {
      endCaptureLocked("max-duration")
      return
    }
    if (!file.exists()) {
      endCaptureLocked("file-missing")
      return
    }
    // Paused sessions skip the input, stall and retry checks, since no growth is expected.
    if (userPaused) return

    // Whether the system is silencing the active capture client.
    val silenced =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try {
          (recorder?.activeRecordingConfiguration?.isClientSilenced == true) ||
            (encoder?.isClientSilenced() == true)
        } catch (_: IllegalStateException) {
          false
        } catch (_: SecurityException) {
          false
        }
      } else {
        false
      }
    // When the parent cannot be determined the free-space check is skipped via Long.MAX_VALUE.
    val freeSpace = file.parentFile?.usableSpace ?: Long.MAX_VALUE
    // Example: 3 MiB free is inside 0 until 4,194,304 and ends capture as "write-failed".
    if (freeSpace in 0 until MIN_FREE_BYTES) {
      endCaptureLocked("write-failed")
      return
    }
    if (silenced || systemHoldsMic()) {
      if (recorder != null) {
        // The recorder is replaced without starting the encoder; the early return below keeps
        // retries off while input is unavailable.
        switchToEncoderLocked("system-input-unavailable", startImmediately = false)
      } else if (encoder != null) {
        stopEncoderLocked()
        updateLastKnownDurationMillis()
        markInterruptedLocked("system-input-unavailable")
      }
      return
    }

    val now = SystemClock.elapsedRealtime()
    if (recorder != null || encoder != null) {
      // Example: last growth at 10,000 ms and now 12,001 ms is more than the 2,000 ms threshold,
      // so the source is treated as stalled.
      if (now - lastGrowthAtMs > STALL_THRESHOLD_MS) {
        // The file stopped growing: move MediaRecorder to the encoder, or drop a
        // stalled encoder so the retry below restarts it.
        if (recorder != null) {
          switchToEncoderLocked("stall")
        } else {
          stopEncoderLocked()
          markInterruptedLocked("encoder-stall")
        }
      }
      // With a source present the retry below is skipped; only a tick with neither recorder nor
      // encoder reaches it.
      return
    }

    // Retries happen at most once per ENCODER_RETRY_INTERVAL_MS, measured from the last start
    // attempt or interruption.
    if (now - lastEncoderRetryAtMs >= ENCODER_RETRY_INTERVAL_MS) {
      startEncoderLocked("retry")
    }
  }

  // Flushes the audio file to disk: through the encoder when it is active, otherwise
  // with a plain fsync.
  private fun syncAudioFileLocked() {
    encoder?.let {
      it.syncToDisk()
      return
    }
    val file = currentAudioFile ?: return
    if (!file.exists()) return
    try {
      // Opened in append mode so the file is not truncated just to fsync it.
      FileOutputStream(file, true).use { output -> output.fd.sync() }
    } catch (error: Exception) {
      Log.w(TAG, "session file fsync failed: $error")
    }
  }

  private fun updateLastKnownDurationMillis() {
    val file = currentAudioFile ?: return
    if (!file.exists()) return
    // Growth resets the stall clock; the counter returns true only when it advanced.
    if (frameCounter.update(file)) {
      lastGrowthAtMs = SystemClock.elapsedRealtime()
      // Interruption clears only when the encoder is producing frames; growth from MediaRecorder
      // leaves the flag alone.
      if (interrupted && encoder != null && !userPaused) {
        interrupted = false
        notifyState()
      }
    }
    // 1024 samples per AAC frame.
    lastKnownDurationMillis = frameCounter.frames * MeetingAdts.SAMPLES_PER_FRAME * 1000 / SAMPLE_RATE
  }

  @Synchronized
  fun currentElapsedMillis(): Long {
    updateLastKnownDurationMillis()
    return lastKnownDurationMillis
  }

  @Synchronized
  fun isRecordingActive(): Boolean =
    sessionDir != null && !userPaused && !interrupted && captureEndedReason == null

  @Synchronized
  fun isCaptureInterrupted(): Boolean = sessionDir != null && !userPaused && interrupted && captureEndedReason == null

  @Synchronized
  fun hasActiveSession(): Boolean = sessionDir != null

  @Synchronized
  fun isCaptureEnded(): Boolean = sessionDir != null && captureEndedReason != null

  private fun recordingsRoot(context: Context): File {
    // mkdirs runs on every call, so callers can use the root without checking that it exists.
    return File(context.filesDir, "MeetingRecordings").apply { mkdirs() }
  }

  private fun createSessionDirectory(context: Context): File {
    return File(recordingsRoot(context), "session-${UUID.randomUUID()}").apply { mkdirs() }
  }

  private fun clearSessionState() {
    // lastKnownDurationMillis, pendingDiscardDir and the checkpoint timer are not reset, so a
    // status read after clearing still reports the last duration.
    stopWatchdog()
    sessionDir = null
    sessionStartedAtMs = 0
    sessionMeta = JSONObject()
    currentAudioFile = null
    frameCounter.reset()
    userPaused = false
    interrupted = false
    captureEndedReason = null
    // recorder / encoder are released by the callers before clearSessionState().
  }

  /**
   * Parsed view of session.json. audioFiles lists the audio files that exist on disk; packetCount
   * and audioBytes are zero for legacy segmented sessions.
   */
  data class SessionManifest(
    val audioFiles: List<String>,
    val legacySegmented: Boolean,
    val packetCount: Long,
    val audioBytes: Long,
    val lastKnownDurationMillis: Long,
    val startedAtMs: Long,
    val updatedAtMs: Long,
    val meta: JSONObject,
    // Set once audio.aac has been muxed to `outputFileName`; such a dir is not
    // resumable any more.
    val finalized: Boolean = false,
    val outputFileName: String = "",
  )

  /**
   * Result of a finalize: the m4a and the duration reported for it.
   */
  private data class FinalizedOutput(
    val file: File,
    val durationMillis: Long,
  )

  // No free space for the remux output; the recording is preserved.
  private class InsufficientStorageException(
    message: String,
  ) : IllegalStateException(message)

  // Recording could not be remuxed; its directory has been deleted.
  private class CorruptRecordingException(
    message: String,
  ) : IllegalStateException(message)

  /**
   * A no-op without a session. Writing to a temporary file and renaming keeps the previous
   * complete session.json if the write fails partway; a failed rename is only logged.
   */
  private fun writeSessionManifest() {
    val dir = sessionDir ?: return
    val manifest = JSONObject()
      .put("version", 2)
      .put("id", dir.name)
      .put("audioFile", AUDIO_FILE_NAME)
      .put("sampleRate", SAMPLE_RATE)
      .put("channels", CHANNELS)
      .put("packetCount", frameCounter.frames)
      .put("audioBytes", frameCounter.offset)
      .put("lastKnownDurationMillis", lastKnownDurationMillis)
      .put("startedAtMs", sessionStartedAtMs)
      .put("updatedAtMs", System.currentTimeMillis())
      .put("meta", sessionMeta)
    try {
      val tmp = File(dir, "session.json.tmp")
      tmp.writeText(manifest.toString())
      val target = File(dir, "session.json")
      if (!tmp.renameTo(target)) {
        Log.w(TAG, "manifest rename failed")
      }
    } catch (error: Exception) {
      Log.w(TAG, "manifest write failed: $error")
    }
  }

  /**
   * Never throws: a missing or unreadable manifest falls back to whatever audio is in the
   * directory, and errors while parsing are logged.
   */
  private fun readSessionManifest(dir: File): SessionManifest {
    val audio = File(dir, AUDIO_FILE_NAME)
    try {
      val manifestFile = File(dir, "session.json")
      if (manifestFile.exists()) {
        val json = JSONObject(manifestFile.readText())
        // A finalized marker only counts when its output m4a still exists next to the
        // session directories.
        val finalizedOutputValid =
          json.optBoolean("finalized", false) &&
            json.optString("outputFileName", "").takeIf {
              // The output name is looked up in the parent directory, the recordings root, where
              // remuxAudioFile writes the m4a.
              it.isNotEmpty() && File(dir.parentFile, it).exists()
            } != null
        val finalizedOutputName = if (finalizedOutputValid) json.optString("outputFileName", "") else ""
        val segments = json.optJSONArray("segments")
        val segmentNames = if (segments == null) {
          emptyList()
        } else {
          (0 until segments.length()).map { index -> segments.getString(index) }
        }
        // A manifest counts only if it names an audio file, the audio exists, a valid finalized
        // output exists or segments are listed; otherwise the disk fallback below applies.
        if (json.has("audioFile") || audio.exists() || finalizedOutputValid || segmentNames.isNotEmpty()) {
          // Legacy means segments are listed but no single audio.aac exists yet.
          val legacySegmented = !audio.exists() && segmentNames.isNotEmpty()
          val files = when {
            // Legacy sessions keep only the segment files that still exist.
            legacySegmented -> segmentNames.filter { name -> File(dir, name).exists() }
            audio.exists() -> listOf(AUDIO_FILE_NAME)
            else -> emptyList()
          }
          val packets = if (legacySegmented) 0L else json.optLong("packetCount", 0)
          val audioBytes = if (legacySegmented) 0L else json.optLong("audioBytes", 0)
          // The larger of the stored value and the byte-based estimate, so a lagging checkpoint
          // does not shorten the reported duration.
          val duration = maxOf(
            json.optLong("lastKnownDurationMillis", 0),
            estimateDurationMillis(dir, files),
          )
          return SessionManifest(
            files,
            legacySegmented,
            packets,
            audioBytes,
            duration,
            json.optLong("startedAtMs", 0),
            json.optLong("updatedAtMs", 0),
            json.optJSONObject("meta") ?: JSONObject(),
            finalizedOutputValid,
            finalizedOutputName,
          )
        }
      }
    } catch (error: Exception) {
      Log.w(TAG, "manifest read failed: $error")
    }
    // No usable manifest: fall back to what is on disk.
    if (audio.exists()) {
      val files = listOf(AUDIO_FILE_NAME)
      return SessionManifest(
        files,
        false,
        0,
        0,
        estimateDurationMillis(dir, files),
        0,
        0,
        JSONObject(),
      )
    }
    // Last resort: segment-*.aac files found on disk, ordered by SegmentIndexComparator; a
    // non-empty list marks the session as legacy.
    val files = dir.listFiles()
      ?.filter { it.extension == "aac" && it.name.startsWith("segment-") }
      ?.map { it.name }
      ?.sortedWith(SegmentIndexComparator())
      ?: emptyList()
    return SessionManifest(
      files,
      files.isNotEmpty(),
      0,
      0,
      estimateDurationMillis(dir, files),
      0,
      0,
      JSONObject(),
    )
  }

  private fun estimateDurationMillis(dir: File, files: List<String>): Long {
    val bytes = files.sumOf { name -> File(dir, name).length() }
    // Example: 245,760 bytes give 245,760 × 1000 / 24,576 = 10,000 ms.
    return bytes * 1000 / 24_576
  }

  private fun sessionTotalBytes(dir: File, files: List<String>): Long {
    return files.sumOf { name -> File(dir, name).length() }
  }

  // Merges legacy segment files into a single audio.aac of complete ADTS frames and
  // rewrites the manifest for it.
  private fun migrateLegacySegmentsIfNeeded(dir: File): SessionManifest {
    val manifest = readSessionManifest(dir)
    if (!manifest.legacySegmented) return manifest
    // A scratch file from an earlier interrupted merge is removed before starting again.
    val merging = File(dir, "audio.aac.migrating")
    merging.delete()
    var audioBytes = 0L
    var packets = 0L
    FileOutputStream(merging).use { output ->
      for (name in manifest.audioFiles) {
        // An unreadable segment is skipped instead of aborting the whole merge.
        val input = try {
          FileInputStream(File(dir, name))
        } catch (error: Exception) {
          Log.w(TAG, "legacy merge skipped unreadable segment $name: $error")
          continue
        }
        input.use {
          // Only complete frames are copied, so a segment cut off mid-frame does not corrupt the
          // merged file.
          val (copiedBytes, copiedPackets) = MeetingAdts.copyCompleteFrames(it, output)
          audioBytes += copiedBytes
          packets += copiedPackets
        }
      }
      output.flush()
      // Data is forced to disk before the rename, so a renamed audio.aac never points at unwritten
      // data.
      output.fd.sync()
    }
    // With nothing merged the scratch file is removed and the segments stay on disk.
    if (audioBytes <= 0L) {
      merging.delete()
      throw IllegalStateException("session has no audio data")
    }
    val audio = File(dir, AUDIO_FILE_NAME)
    audio.delete()
    check(merging.renameTo(audio)) { "legacy merge rename failed" }
    val manifestFile = File(dir, "session.json")
    // The existing manifest is reused so meta and timestamps survive; an unreadable one starts
    // empty.
    val json = try {
      if (manifestFile.exists()) JSONObject(manifestFile.readText()) else JSONObject()
    } catch (_: Exception) {
      JSONObject()
    }
    json.put("version", 2)
      .put("id", dir.name)
      .put("audioFile", AUDIO_FILE_NAME)
      .put("sampleRate", SAMPLE_RATE)
      .put("channels", CHANNELS)
      .put("packetCount", packets)
      .put("audioBytes", audioBytes)
      .put("lastKnownDurationMillis", packets * MeetingAdts.SAMPLES_PER_FRAME * 1000 / SAMPLE_RATE)
    json.remove("segments")
    json.remove("accumulatedMillis")
    if (!writeManifestAtomic(dir, json)) {
      Log.w(TAG, "legacy merge manifest write failed")
    }
    // Segments are deleted only after audio.aac and the manifest are in place, so a crash before
    // this point still leaves a full copy of the audio.
    for (name in manifest.audioFiles) {
      File(dir, name).delete()
    }
    Log.i(
      TAG,
      "legacy-segments-merged session=${dir.name} segments=${manifest.audioFiles.size} bytes=$audioBytes"
    )
    return readSessionManifest(dir)
  }

  private fun recordingsFreeBytes(context: Context): Long? {
    return try {
      recordingsRoot(context).usableSpace
    } catch (error: Exception) {
      Log.w(TAG, "free space probe failed: $error")
      null
    }
  }

  /**
   * Example: a 50 MiB source needs 58 MiB free. If free space cannot be read, the check is
   * skipped.
   */
  private fun ensureFinalizeFreeSpace(context: Context, source: File) {
    val freeBytes = recordingsFreeBytes(context) ?: return
    if (freeBytes >= source.length() + FINALIZE_FREE_SPACE_MARGIN_BYTES) return
    throw InsufficientStorageException(
      "insufficient storage: $freeBytes bytes free, ${source.length() + FINALIZE_FREE_SPACE_MARGIN_BYTES} needed"
    )
  }

  /**
   * Walks at most 8 levels of the cause chain and matches on message text only.
   */
  private fun isOutOfSpaceError(error: Throwable?): Boolean {
    var current = error
    var depth = 0
    while (current != null && depth < 8) {
      val message = current.message.orEmpty()
      if (message.contains("ENOSPC") || message.contains("No space left", ignoreCase = true)) {
        return true
      }
      current = current.cause
      depth += 1
    }
    return false
  }

  /**
   * Steps: merge legacy segments, reject empty audio, cut any partial tail frame, check free
   * space, remux, probe duration, mark the manifest finalized, then delete the ADTS source.
   */
  private fun finalizeSession(context: Context, dir: File, fallbackDurationMillis: Long): FinalizedOutput {
    val manifest = try {
      migrateLegacySegmentsIfNeeded(dir)
    } catch (error: IllegalStateException) {
      // A session without audio data can never be finalized; remove it.
      if (error.message?.contains("no audio data") == true) {
        dir.deleteRecursively()
      }
      throw error
    }
    val source = File(dir, AUDIO_FILE_NAME)
    if (!source.exists() || source.length() < MIN_SESSION_BYTES) {
      dir.deleteRecursively()
      throw IllegalStateException("session has no audio data")
    }
    val recovery = MeetingAdts.truncateIncompleteTail(source, adtsParams)
    if (recovery.truncatedBytes > 0L || !recovery.verified) {
      Log.i(
        TAG,
        "tail-truncated(finalize) bytes=${recovery.truncatedBytes} verified=${recovery.verified}"
      )
    }
    ensureFinalizeFreeSpace(context, source)
    val output = remuxWithTailTruncationRetry(context, dir, source)
    val outputDurationMillis = probeDurationMillis(output)
    // Example: a probe of 0 with a fallback of -5 gives 0; negative fallbacks are clamped.
    val durationMillis = outputDurationMillis.takeIf { it > 0 } ?: fallbackDurationMillis.coerceAtLeast(0)
    // The marker is written before the source is deleted, so after a crash the directory holds
    // either resumable audio or a finalized pointer to the m4a.
    if (!markSessionConsumed(dir, output.name, manifest, durationMillis)) {
      output.delete()
      removeMergeScratch(dir)
      throw IllegalStateException("failed to persist finalized session")
    }
    source.delete()
    removeMergeScratch(dir)
    return FinalizedOutput(output, durationMillis)
  }

  // A failed strict remux is retried once after truncating any incomplete tail frame.
  // If the retry fails as well, the session is deleted as corrupt.
  private fun remuxWithTailTruncationRetry(context: Context, dir: File, source: File): File =
    try {
      remuxAudioFile(context, source)
    } catch (error: InsufficientStorageException) {
      // Out of space: keep the recording instead of deleting it as corrupt.
      throw error
    } catch (error: Exception) {
      Log.w(
        TAG,
        "strict remux failed, retrying after tail truncation " +
          "(${MeetingAdts.truncateIncompleteTail(source, adtsParams).truncatedBytes} bytes): $error",
      )
      try {
        // Truncation may leave too little audio to remux; that case goes straight to the corrupt
        // path.
        if (source.length() < MIN_SESSION_BYTES) throw IllegalStateException("no decodable ADTS frames")
        remuxAudioFile(context, source)
      } catch (retryError: InsufficientStorageException) {
        throw retryError
      } catch (retryError: Exception) {
        Log.w(TAG, "remux retry failed, discarding corrupt session: $retryError")
        dir.deleteRecursively()
        throw CorruptRecordingException("recording is corrupt: $retryError")
      }
    }

  private fun remuxAudioFile(context: Context, source: File): File {
    val output = File(recordingsRoot(context), "recording-${UUID.randomUUID()}.m4a")
    try {
      remuxAdtsToM4a(source, output)
    } catch (error: Exception) {
      // Free space is read before the partial output is deleted, so space taken by the failed m4a
      // still counts as used.
      val freeBytes = recordingsFreeBytes(context) ?: Long.MAX_VALUE
      output.delete()
      if (isOutOfSpaceError(error) || freeBytes < MIN_FREE_BYTES) {
        throw InsufficientStorageException("insufficient storage: remux ran out of space: $error")
      }
      throw error
    }
    // Even a remux that finished without error is rejected unless the file's top-level atoms check
    // out.
    if (!isStructurallyCompleteM4a(output)) {
      output.delete()
      throw IllegalStateException("exported m4a failed integrity check")
    }
    return output
  }

  private fun removeMergeScratch(dir: File) {
    // Scratch files that may be left next to the session audio.
    File(dir, "audio.aac.migrating").delete()
    // Deleted with a plain delete call; a missing file is not an error.
    File(dir, "merged.aac").delete()
    File(dir, "merged-tolerant.aac").delete()
  }

  private fun probeDurationMillis(file: File): Long {
    // Primary: MediaMetadataRetriever METADATA_KEY_DURATION. When it yields nothing,
    // fall back to the longest track durationUs reported by MediaExtractor.
    val retrieverDuration = MediaMetadataRetriever().let { retriever ->
      try {
        retriever.setDataSource(file.absolutePath)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
      } catch (error: Exception) {
        Log.w(TAG, "duration probe (retriever) failed: $error")
        0L
      } finally {
        try {
          retriever.release()
        } catch (_: Exception) {
        }
      }
    }
    if (retrieverDuration > 0) return retrieverDuration
    val extractor = MediaExtractor()
    return try {
      extractor.setDataSource(file.absolutePath)
      var maxDurationUs = 0L
      // Keeps the longest duration over all tracks that report one.
      for (index in 0 until extractor.trackCount) {
        val format = extractor.getTrackFormat(index)
        if (format.containsKey(MediaFormat.KEY_DURATION)) {
          maxDurationUs = maxOf(maxDurationUs, format.getLong(MediaFormat.KEY_DURATION))
        }
      }
      // Microseconds to milliseconds, truncated: 100,010,667 µs give 100,010 ms.
      maxDurationUs / 1000
    } catch (error: Exception) {
      Log.w(TAG, "duration probe (extractor) failed: $error")
      0L
    } finally {
      extractor.release()
    }
  }

  @Synchronized
  private fun markSessionConsumed(dir: File, outputFileName: String, snapshot: SessionManifest, durationMillis: Long): Boolean {
    val manifestFile = File(dir, "session.json")
    val live = try {
      if (manifestFile.exists()) JSONObject(manifestFile.readText()) else JSONObject()
    } catch (_: Exception) {
      JSONObject()
    }
    // Merge into the manifest on disk; the snapshot only fills in missing fields.
    live.put("id", dir.name)
    if (!live.has("audioFile")) live.put("audioFile", AUDIO_FILE_NAME)
    live.remove("segments")
    if (!live.has("meta")) live.put("meta", snapshot.meta)
    // A positive probed duration always overrides; otherwise the snapshot value is used only when
    // the file has none.
    if (durationMillis > 0) {
      live.put("lastKnownDurationMillis", durationMillis)
    } else if (live.optLong("lastKnownDurationMillis", 0L) == 0L) {
      live.put("lastKnownDurationMillis", snapshot.lastKnownDurationMillis)
    }
    if (live.optLong("startedAtMs", 0L) == 0L) {
      live.put("startedAtMs", snapshot.startedAtMs)
    }
    if (!live.has("updatedAtMs")) {
      live.put("updatedAtMs", snapshot.updatedAtMs)
    }
    live.put("finalized", true)
    live.put("outputFileName", outputFileName)
    if (!writeManifestAtomic(dir, live)) return false
    // Re-read to confirm the finalized marker actually persisted.
    return try {
      val verify = JSONObject(manifestFile.readText())
      verify.optBoolean("finalized", false) &&
        verify.optString("outputFileName") == outputFileName
    } catch (_: Exception) {
      false
    }
  }

  // Atomic tmp+rename with a direct-write fallback; false when the manifest could not
  // be written.
  private fun writeManifestAtomic(dir: File, manifest: JSONObject): Boolean {
    val target = File(dir, "session.json")
    val tmp = File(dir, "session.json.tmp")
    val text = manifest.toString()
    return try {
      tmp.writeText(text)
      if (!tmp.renameTo(target)) {
        // If rename fails, the target is written in place, which is not atomic but still leaves a
        // manifest.
        target.writeText(text)
        tmp.delete()
      }
      true
    } catch (error: Exception) {
      Log.w(TAG, "manifest write failed: $error")
      false
    }
  }

  // Output m4a of a finalized session under the recordings root, or null when the
  // session is not finalized or the file no longer exists.
  private fun resolvedOutputFile(context: Context, manifest: SessionManifest): File? {
    if (!manifest.finalized || manifest.outputFileName.isEmpty()) return null
    val candidate = File(recordingsRoot(context), manifest.outputFileName)
    return if (candidate.exists()) candidate else null
  }

  @Synchronized
  private fun markSessionBoundarySuspended(dir: File) {
    val manifestFile = File(dir, "session.json")
    if (!manifestFile.exists()) return
    try {
      val json = JSONObject(manifestFile.readText())
      val meta = json.optJSONObject("meta") ?: JSONObject()
      if (meta.optBoolean("boundarySuspended", false)) return
      meta.put("boundarySuspended", true)
      if (!writeManifestAtomic(dir, json.put("meta", meta))) {
        Log.w(TAG, "mark boundary suspended failed")
      }
    } catch (error: Exception) {
      Log.w(TAG, "mark boundary suspended failed: $error")
    }
  }

  // Bounded top-level atom walk: the atoms must tile the file exactly and include
  // both a `moov` and an `mdat` atom.
  private fun isStructurallyCompleteM4a(file: File): Boolean {
    val total = file.length()
    // Anything under 16 bytes cannot hold both a moov and an mdat header.
    if (total < 16L) return false
    return try {
      RandomAccessFile(file, "r").use { raf ->
        var offset = 0L
        var atoms = 0
        var hasMoov = false
        var hasMdat = false
        // At most 64 atoms are scanned; a file needing more fails the final offset check.
        while (offset < total && atoms < 64) {
          atoms += 1
          raf.seek(offset)
          val header = ByteArray(16)
          val read = raf.read(header)
          if (read < 8) return false
          // Big-endian 32-bit size. Example: bytes 00 00 00 18 followed by "ftyp" give a 24-byte
          // atom.
          var size = ((header[0].toLong() and 0xFF) shl 24) or
            ((header[1].toLong() and 0xFF) shl 16) or
            ((header[2].toLong() and 0xFF) shl 8) or
            (header[3].toLong() and 0xFF)
          val type = String(header, 4, 4, Charsets.US_ASCII)
          if (size == 0L) {
            // Size 0: the atom extends to the end of the file.
            size = total - offset
          } else if (size == 1L) {
            // Size 1: a 64-bit size follows the atom type.
            if (read < 16) return false
            size = 0L
            for (i in 8..15) size = (size shl 8) or (header[i].toLong() and 0xFF)
          }
          // Sizes under the 8-byte header or past the end of the file mean the file is truncated
          // or malformed.
          if (size < 8L || size > total - offset) return false
          if (type == "moov") hasMoov = true
          if (type == "mdat") hasMdat = true
          offset += size
        }
        // The atoms must end exactly at the file length; trailing bytes shorter than a header fail
        // the read check above.
        offset == total && hasMoov && hasMdat
      }
    } catch (error: Exception) {
      Log.w(TAG, "m4a integrity scan failed: $error")
      false
    }
  }

  private fun remuxAdtsToM4a(source: File, output: File) {
    val extractor = MediaExtractor()
    var muxer: MediaMuxer? = null
    try {
      extractor.setDataSource(source.absolutePath)
      // Only the first audio track is copied.
      val trackIndex = (0 until extractor.trackCount).firstOrNull { index ->
        extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
      } ?: throw IllegalStateException("no audio track in ADTS source")
      val format = extractor.getTrackFormat(trackIndex)
      extractor.selectTrack(trackIndex)
      muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      val outTrack = muxer.addTrack(format)
      muxer.start()
      // Each ADTS sample is read into a 1 MiB direct buffer; a larger sample would make
      // readSampleData fail.
      val buffer = ByteBuffer.allocateDirect(1024 * 1024)
      val info = MediaCodec.BufferInfo()
      while (true) {
        val size = extractor.readSampleData(buffer, 0)
        if (size < 0) break
        info.offset = 0
        info.size = size
        info.presentationTimeUs = extractor.sampleTime
        // Every sample is flagged as a sync sample, since each AAC frame can be decoded on its
        // own.
        info.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME
        muxer.writeSampleData(outTrack, buffer, info)
        extractor.advance()
      }
      // stop writes the MPEG-4 index; the finally block releases muxer and extractor whether or
      // not it succeeded.
      muxer.stop()
    } finally {
      try {
        muxer?.release()
      } catch (error: Exception) {
        Log.w(TAG, "muxer release failed: $error")
      }
      extractor.release()
    }
  }

  /**
   * Post-session result: never recording, with an empty url when there is no output.
   */
  private fun finalizedStatus(
    output: File?,
    durationMillis: Long,
    reason: String,
  ): Map<String, Any?> {
    return mutableMapOf(
      "reason" to reason,
      "url" to (output?.let { "file://${it.absolutePath}" } ?: ""),
      "isRecording" to false,
      "canRecord" to false,
      "durationMillis" to durationMillis.toDouble(),
      "mediaServicesDidReset" to false,
      "fileExists" to (output?.exists() ?: false),
    )
  }

  private fun recordingStatus(reason: String): Map<String, Any?> {
    // Refreshes the duration first, so every status reflects the frames counted so far.
    updateLastKnownDurationMillis()
    // True only when capture is interrupted while a call-type audio mode holds the mic.
    val mutedByHardware = sessionDir != null &&
      !userPaused &&
      interrupted &&
      captureEndedReason == null &&
      systemHoldsMic()
    val file = currentAudioFile
    val map = mutableMapOf(
      "reason" to reason,
      "url" to (file?.let { "file://${it.absolutePath}" } ?: ""),
      "isRecording" to (sessionDir != null && !userPaused && captureEndedReason == null),
      "canRecord" to (sessionDir != null),
      "state" to if (sessionDir == null) "idle" else if (!userPaused && captureEndedReason == null) "recording" else "paused",
      "durationMillis" to lastKnownDurationMillis.toDouble(),
      "audioDurationMillis" to lastKnownDurationMillis.toDouble(),
      "mediaServicesDidReset" to false,
      "fileExists" to (file?.exists() ?: false),
      "interrupted" to isCaptureInterrupted(),
      "systemInterruptionActive" to mutedByHardware,
      "captureEnded" to (captureEndedReason ?: ""),
    )
    // Metering is added only while actively recording; the recorder's maxAmplitude is used if
    // present, otherwise the encoder's peak, which consumePeakAmplitude returns.
    if (isRecordingActive()) {
      val activeRecorder = recorder
      val amplitude = if (activeRecorder != null) {
        try {
          activeRecorder.maxAmplitude
        } catch (_: Exception) {
          0
        }
      } else {
        encoder?.consumePeakAmplitude() ?: 0
      }
      // Converts the 16-bit peak to dBFS: 3,277 gives about -20.0, full scale 32,767 gives 0, and
      // 0 or less is reported as -160.
      val db = if (amplitude <= 0) -160.0 else 20 * log10(amplitude / 32767.0)
      // Rounded to two decimals.
      map["meteringPeak"] = (db * 100).roundToLong() / 100.0
    }
    return map
  }

  private fun startCheckpointTimer() {
    // Guarded by a flag so repeated starts do not post the runnable more than once.
    if (checkpointStarted) return
    checkpointStarted = true
    checkpointHandler.postDelayed(checkpointRunnable, CHECKPOINT_INTERVAL_MS)
  }

  private fun stopCheckpointTimer() {
    if (!checkpointStarted) return
    checkpointStarted = false
    checkpointHandler.removeCallbacks(checkpointRunnable)
  }

  private var watchdogStarted = false

  /**
   * Ticks every second on the main looper, taking the object lock; reposts only while
   * watchdogStarted is set, so stopWatchdog also ends a tick that is already running.
   */
  private val watchdogRunnable =
    object : Runnable {
      override fun run() {
        synchronized(this@MeetingRecordingEngine) {
          watchdogTickLocked()
        }
        if (watchdogStarted) {
          checkpointHandler.postDelayed(this, WATCHDOG_INTERVAL_MS)
        }
      }
    }

  private fun startWatchdog() {
    if (watchdogStarted) return
    watchdogStarted = true
    checkpointHandler.postDelayed(watchdogRunnable, WATCHDOG_INTERVAL_MS)
  }

  private fun stopWatchdog() {
    if (!watchdogStarted) return
    watchdogStarted = false
    checkpointHandler.removeCallbacks(watchdogRunnable)
  }

  /**
   * Called both inside the lock and outside it, on whichever thread triggered the change.
   */
  private fun notifyState() {
    stateListener?.invoke()
  }

  /**
   * Top-level numbers become Double; nested objects and arrays are passed through as JSON values.
   */
  private fun jsonToMap(json: JSONObject): Map<String, Any?> {
    return json.keys().asSequence().associateWith { key ->
      when (val value = json.opt(key)) {
        is Number -> value.toDouble()
        else -> value
      }
    }
  }

  /**
   * A source that adds no frames for longer than this is treated as stalled.
   */
  private const val STALL_THRESHOLD_MS = 2_000L
  private const val WATCHDOG_INTERVAL_MS = 1_000L
  private const val ENCODER_RETRY_INTERVAL_MS = 1_000L

  // Writable-space thresholds for the low-storage guard and the finalize preflight.
  private const val MIN_FREE_BYTES = 4L * 1024 * 1024
  private const val FINALIZE_FREE_SPACE_MARGIN_BYTES = 8L * 1024 * 1024

  /**
   * Sessions whose audio is below this many bytes are deleted when listed or finalized.
   */
  private const val MIN_SESSION_BYTES = 1_024L

  /**
   * Names of session directories being finalized; added and removed only under the object lock.
   */
  @Volatile
  private var finalizingSessionNames: MutableSet<String> = mutableSetOf()
}
