/*
 * Drives MediaLibraryObserverLifecycle with a fake Source, where each observer is just the change
 * callback it was built from. Calling a registered callback stands in for a media store change
 * notice. The test checks three things: a change is emitted only when that media type's queried
 * count differs from the last one seen; callbacks from a stopped session are ignored; and start
 * does nothing after destroy.
 */
package expo.modules.medialibrary

import org.junit.Assert.assertEquals
import org.junit.Test

class MediaLibraryObserverLifecycleTest {
  /**
   * Media type 1 starts at 5 items and type 3 at 2; the tests change these counts to simulate
   * store changes.
   */
  private val counts = mutableMapOf(1 to 5, 3 to 2)
  private val registered = mutableListOf<() -> Unit>()
  private var changes = 0

  private fun source() = MediaLibraryObserverLifecycle.Source<() -> Unit>(
    mediaTypes = listOf(1, 3),
    createObserver = { onChange -> onChange },
    registerObserver = { _, observer -> registered += observer },
    unregisterObserver = { registered -= it },
    queryCount = { counts.getValue(it) },
    emitChange = { changes++ },
  )

  @Test
  fun emitsOnlyWhenACountChangedAndIgnoresEarlierSessions() {
    val lifecycle = MediaLibraryObserverLifecycle<() -> Unit>()
    lifecycle.start(::source)
    // Registration follows mediaTypes order, so the first callback belongs to type 1.
    val (images, _) = registered.toList()
    // The count for type 1 is still 5, which matches the count seen at start, so nothing is
    // emitted.
    images()
    assertEquals(0, changes)
    counts[1] = 6
    images()
    // The second call sees 6 again, which is unchanged, so `changes` stays at 1.
    images()
    assertEquals(1, changes)

    lifecycle.stop()
    assertEquals(0, registered.size)
    lifecycle.start(::source)
    counts[1] = 7
    // `images` still belongs to the stopped session, so its call is ignored even though the count
    // moved from 6 to 7.
    images()
    assertEquals(1, changes)
    // The new session's type 1 callback sees 7 against the 6 it recorded at start, and so it
    // emits.
    registered.first()()
    assertEquals(2, changes)

    lifecycle.destroy()
    lifecycle.start(::source)
    // After destroy, a later start registers no observers at all.
    assertEquals(0, registered.size)
  }
}
