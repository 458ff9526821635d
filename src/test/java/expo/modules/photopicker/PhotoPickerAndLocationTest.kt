/*
 * Tests the ExpoPhotoPicker and MapLocation modules against simulated device data. pickVisualMedia
 * maps the session's preset picker answer to uri, name, size and MIME type, in the order picked.
 * findSavedAlbumMedia returns a saved item's URI only when exactly one item matches the album,
 * name and time window. getCurrentPositionAsync gives null until fine location is granted.
 */
package expo.modules.photopicker

import com.syvero.claw.example.AppSession
import com.syvero.claw.example.Device
import com.syvero.claw.example.PickedFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoPickerAndLocationTest {
  private val app = AppSession()

  @Test
  fun pickResolvesThePickedItemsInOrderAndCancelGivesNone() {
    // The picker answer is set before the call, and its b-then-a order is kept in the result
    // without sorting.
    app.pickerAnswer = listOf(PickedFiles.add("b.jpg", ByteArray(3)), PickedFiles.add("a.png", ByteArray(5)))
    val picked = app.call("ExpoPhotoPicker", "pickVisualMedia", mapOf("mediaType" to "images", "multiple" to true, "selectionLimit" to 3.0))
    assertEquals(listOf(
      mapOf("uri" to "content://${PickedFiles.AUTHORITY}/b.jpg", "name" to "b.jpg", "size" to 3.0, "mimeType" to "image/jpeg"),
      mapOf("uri" to "content://${PickedFiles.AUTHORITY}/a.png", "name" to "a.png", "size" to 5.0, "mimeType" to "image/png"),
    ), picked)
    app.pickerAnswer = emptyList()
    // An empty answer, as when the picker is cancelled, resolves to an empty list.
    assertEquals(emptyList<Any>(), app.call("ExpoPhotoPicker", "pickVisualMedia", mapOf("multiple" to false)))
  }

  @Test
  fun savedAlbumMediaIsFoundOnlyWhenExactlyOneMatches() {
    // Times are seconds since the epoch, and the window is 60 s on each side of now.
    val now = System.currentTimeMillis() / 1000.0
    val options = mapOf("from" to now - 60, "until" to now + 60, "album" to "Claw", "name" to "photo.jpg")
    assertNull(app.call("ExpoPhotoPicker", "findSavedAlbumMedia", options))
    val saved = Device.saveMedia(app.application, "Claw", "photo.jpg")
    // A file with the same name in album "Other" does not match, so the "Claw" item stays the only
    // match.
    Device.saveMedia(app.application, "Other", "photo.jpg")
    assertEquals(saved.toString(), app.call("ExpoPhotoPicker", "findSavedAlbumMedia", options))
    Device.saveMedia(app.application, "Claw", "photo (2).jpg")
    // "photo (2).jpg" in the same album also matches, and with two matches the result is null.
    assertNull(app.call("ExpoPhotoPicker", "findSavedAlbumMedia", options))
  }

  @Test
  fun currentPositionNeedsPermissionAndGivesTheDeviceLocation() {
    Device.location(app.application, 52.52, 13.405)
    // The location exists but fine location is not granted, so the result is null.
    assertNull(app.call("MapLocation", "getCurrentPositionAsync"))
    Device.grant(app.application, listOf("ACCESS_FINE_LOCATION"))
    assertEquals(mapOf("latitude" to 52.52, "longitude" to 13.405), app.call("MapLocation", "getCurrentPositionAsync"))
  }
}
