/*
 * Record fields read from caller options; omitted fields default to all media, multiple selection
 * and limit zero.
 */
package expo.modules.photopicker

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class PhotoPickerOptions : Record {
  @Field
  var selectionLimit: Int = 0

  @Field
  var mediaType: String = "all"

  @Field
  var multiple: Boolean = true
}
