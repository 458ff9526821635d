package expo.modules.medialibrary

/**
 * At most one session is active; each owns its observers and the last count seen per media type,
 * and is discarded whole on stop.
 */
internal class MediaLibraryObserverLifecycle<Observer : Any> {
  internal class Source<Observer : Any>(
    val mediaTypes: List<Int>,
    val createObserver: (() -> Unit) -> Observer,
    val registerObserver: (Int, Observer) -> Unit,
    val unregisterObserver: (Observer) -> Unit,
    val queryCount: (Int) -> Int,
    val emitChange: () -> Unit
  )

  private class Session<Observer : Any>(val source: Source<Observer>) {
    val observers = mutableListOf<Observer>()
    val counts = mutableMapOf<Int, Int>()
  }

  private val monitor = Any()
  private var session: Session<Observer>? = null
  private var destroyed = false

  // Registers all observers for a new session. Observers are added to the cleanup list before
  // registration so a partial start can be rolled back if a later call throws.
  fun start(createSource: () -> Source<Observer>) = synchronized(monitor) {
    // A repeated start while a session is active is a no-op; callers must stop first to pick up a
    // new source.
    if (destroyed || session != null) {
      return@synchronized
    }

    val newSession = Session(createSource())
    // Published before registration so callbacks fired during start pass the identity check;
    // callbacks from other threads wait on the monitor until start returns.
    session = newSession

    try {
      newSession.source.mediaTypes.forEach { mediaType ->
        // Seed the count before the observer for this media type is registered.
        newSession.counts[mediaType] = newSession.source.queryCount(mediaType)
        // The callback captures the concrete session so it can identify the media type and ignore work
        // queued from an older generation after it has been stopped or replaced.
        val observer = newSession.source.createObserver { onChange(newSession, mediaType) }
        newSession.observers += observer
        newSession.source.registerObserver(mediaType, observer)
      }
    } catch (error: Exception) {
      // Fail closed. Any observer registered before the error must be removed before rethrowing; a
      // half-started generation must never remain active.
      session = null
      try {
        unregister(newSession)
      } catch (cleanupError: Exception) {
        error.addSuppressed(cleanupError)
      }
      throw error
    }
  }

  /**
   * Idempotent; after stop a new start is allowed unless destroy was called.
   */
  fun stop() = synchronized(monitor) {
    stopSession()
  }

  // Destroy is terminal: later start calls are ignored.
  fun destroy() = synchronized(monitor) {
    destroyed = true
    stopSession()
  }

  private fun onChange(currentSession: Session<Observer>, mediaType: Int) = synchronized(monitor) {
    // The monitor and session identity are both required here. Identity rejects stale queued
    // callbacks; the monitor prevents a generation switch between those two checks.
    if (destroyed || session !== currentSession) {
      return@synchronized
    }

    // Compare the count per media type and emit only when it changed.
    val count = currentSession.source.queryCount(mediaType)
    val previous = currentSession.counts[mediaType]
    if (previous == count) {
      return@synchronized
    }

    currentSession.counts[mediaType] = count
    currentSession.source.emitChange()
  }

  private fun stopSession() {
    val currentSession = session ?: return
    // Cleared before unregistering so that, even if unregister throws, the lifecycle is stopped
    // and queued callbacks for this session are ignored.
    session = null
    unregister(currentSession)
  }

  private fun unregister(currentSession: Session<Observer>) {
    // Even if unregistering an observer throws, we clear the bookkeeping represented by this
    // snapshot and propagate the first failure to the caller with later failures suppressed.
    val observers = currentSession.observers.toList()
    currentSession.observers.clear()

    var firstError: Exception? = null
    observers.forEach { observer ->
      try {
        currentSession.source.unregisterObserver(observer)
      } catch (error: Exception) {
        if (firstError == null) {
          firstError = error
        } else {
          firstError?.addSuppressed(error)
        }
      }
    }

    firstError?.let { throw it }
  }
}
