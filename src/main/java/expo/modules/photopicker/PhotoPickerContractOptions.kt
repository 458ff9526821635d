/*
 * Serializable media type, multiple flag and selection limit handed to the picker contract.
 */
package expo.modules.photopicker

import java.io.Serializable

data class PhotoPickerContractOptions(
  val mediaType: String,
  val multiple: Boolean,
  val selectionLimit: Int,
) : Serializable
