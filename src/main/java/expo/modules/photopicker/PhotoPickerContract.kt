/*
 * Turns picker options into a system photo picker intent, and turns the picker's reply into URI
 * strings. createIntent chooses the media filter and picks the single or multiple contract.
 * parseResult reads the data and clip data of the returned intent.
 */
package expo.modules.photopicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import expo.modules.kotlin.activityresult.AppContextActivityResultContract

class PhotoPickerContract :
  AppContextActivityResultContract<PhotoPickerContractOptions, List<String>> {

  override fun createIntent(context: Context, input: PhotoPickerContractOptions): Intent {
    val visualMediaType = when (input.mediaType) {
      "images" -> ActivityResultContracts.PickVisualMedia.ImageOnly
      "videos" -> ActivityResultContracts.PickVisualMedia.VideoOnly
      else -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
    }
    val request = PickVisualMediaRequest.Builder()
      .setMediaType(visualMediaType)
      .build()

    if (input.multiple) {
      // A limit of one uses the single picker, because the multiple contract accepts only limits
      // above one.
      if (input.selectionLimit == 1) {
        return ActivityResultContracts.PickVisualMedia().createIntent(context, request)
      }
      if (input.selectionLimit > 1) {
        return ActivityResultContracts.PickMultipleVisualMedia(input.selectionLimit)
          .createIntent(context, request)
      }
      // A limit of zero or below, such as the default 0, keeps the contract's own maximum.
      return ActivityResultContracts.PickMultipleVisualMedia().createIntent(context, request)
    }

    return ActivityResultContracts.PickVisualMedia().createIntent(context, request)
  }

  override fun parseResult(
    input: PhotoPickerContractOptions,
    resultCode: Int,
    intent: Intent?,
  ): List<String> {
    if (resultCode == Activity.RESULT_CANCELED) {
      return emptyList()
    }
    // A result code other than OK yields an empty list, and so does a missing intent.
    val data = intent.takeIf { resultCode == Activity.RESULT_OK } ?: return emptyList()
    // An insertion-ordered set lists a URI found in both data and clip data only once, in
    // first-seen order.
    val result = linkedSetOf<Uri>()
    data.data?.let(result::add)
    data.clipData?.let { clipData ->
      for (index in 0 until clipData.itemCount) {
        result.add(clipData.getItemAt(index).uri)
      }
    }
    return result.map(Uri::toString)
  }
}
