/*
 * Record holding from and until bounds, an optional size, a video flag, and album and name
 * strings, each defaulted when omitted.
 */
package expo.modules.photopicker

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class SavedAlbumMediaOptions : Record {
  @Field
  var from: Double = 0.0

  @Field
  var size: Double? = null

  @Field
  var until: Double = 0.0

  @Field
  var video: Boolean = false

  @Field
  var album: String = ""

  @Field
  var name: String = ""
}
