package expo.modules.nativeupload

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call

/** Per-upload watchdog bookkeeping. */
internal class UploadState(val call: Call) {
  /** ms timestamp of the last observed upload activity; updated by [markActivity]. */
  val lastActivityMs = AtomicLong(System.currentTimeMillis())

  /** True once the request body has been fully sent. */
  @Volatile var bodyDone = false

  /** Set when the upload is suspected to have stalled. */
  @Volatile var stalled = false

  /** Scheduled watchdog task for this upload. */
  @Volatile var watchdog: ScheduledFuture<*>? = null

  /**
   * Uses wall-clock time, so a change to the system clock shifts any idle interval measured from
   * lastActivityMs.
   */
  fun markActivity() {
    lastActivityMs.set(System.currentTimeMillis())
  }
}
