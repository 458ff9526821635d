/*
 * Exposes two async functions to JavaScript. The first opens a system photo picker through an
 * activity-result launcher and returns each chosen content URI with its display name, size and
 * MIME type. The second looks in MediaStore for the one image or video that this app saved to a
 * named album within a time window. The launcher is assigned only in RegisterActivityContracts, so
 * that registration must run before a pick. Both paths read the context getter, which throws once
 * the React context is lost.
 */
package expo.modules.photopicker

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoPhotoPickerModule : Module() {

  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Set during activity contract registration; launching before that throws because the property
   * is lateinit.
   */
  private lateinit var launcher: AppContextActivityResultLauncher<PhotoPickerContractOptions, List<String>>

  override fun definition() = ModuleDefinition {
    Name("ExpoPhotoPicker")

    AsyncFunction("pickVisualMedia") Coroutine { options: PhotoPickerOptions ->
      val contractOptions = PhotoPickerContractOptions(
        options.mediaType,
        options.multiple,
        options.selectionLimit
      )
      // Results keep the picker's order, and an empty selection gives an empty list.
      launcher.launch(contractOptions).map { describe(Uri.parse(it)) }
    }

    AsyncFunction("findSavedAlbumMedia") { options: SavedAlbumMediaOptions ->
      findSavedAlbumMedia(options)
    }

    RegisterActivityContracts {
      // The callback ignores results because pickVisualMedia reads them from the suspending launch
      // call.
      launcher = registerForActivityResult(PhotoPickerContract()) { _, _ -> }
    }
  }

  private fun findSavedAlbumMedia(options: SavedAlbumMediaOptions): String? {
    // Returns null below Android 11 (API 30).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
    if (options.album.isBlank() || options.name.isBlank()) return null
    // Rejecting slashes keeps album and name to one path segment each.
    if (options.album.contains('/') || options.name.contains('/')) return null
    // Both bounds are cut to whole numbers for the query, so a from of 12.7 is sent as "12".
    if (options.from <= 0.0 || options.until < options.from) return null

    val collection = if (options.video) {
      MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    } else {
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
    val directory = if (options.video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES

    val selectionParts = mutableListOf(
      "${MediaStore.MediaColumns.OWNER_PACKAGE_NAME} = ?",
      "${MediaStore.MediaColumns.RELATIVE_PATH} = ?",
      "${MediaStore.MediaColumns.DATE_ADDED} BETWEEN ? AND ?"
    )
    val selectionArgs = mutableListOf(
      context.packageName,
      "$directory/${options.album}/",
      options.from.toLong().toString(),
      options.until.toLong().toString()
    )

    // The size filter applies only when the size is positive, and a fraction is truncated.
    options.size?.takeIf { it > 0.0 }?.let {
      selectionParts.add("${MediaStore.MediaColumns.SIZE} = ?")
      selectionArgs.add(it.toLong().toString())
    }

    // Also accept names the system renamed to avoid collisions, e.g. "photo (2).jpg"
    val base = options.name.substringBeforeLast('.', options.name)
    val extension = options.name.removePrefix(base)
    // "photo.jpg" gives base "photo" and extension ".jpg", which matches "photo (2).jpg" but not
    // "photo (0).jpg"; a name with no dot keeps itself as base with an empty extension.
    val suffixPattern = Regex("${Regex.escape(base)} \\([1-9]\\d*\\)${Regex.escape(extension)}")

    return context.contentResolver.query(
      collection,
      arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME),
      selectionParts.joinToString(" AND "),
      selectionArgs.toTypedArray(),
      null
    )?.use { cursor ->
      var match: Long? = null
      while (cursor.moveToNext()) {
        // Column 0 is _ID and column 1 is DISPLAY_NAME, as in the projection; rows with a null
        // name are skipped.
        val name = cursor.getString(1) ?: continue
        if (name != options.name && !suffixPattern.matches(name)) continue
        // More than one candidate is ambiguous
        if (match != null) return null
        match = cursor.getLong(0)
      }
      // No match gives null, and one match gives the collection URI with its id appended.
      match?.let { ContentUris.withAppendedId(collection, it).toString() }
    }
  }

  private fun describe(
    uri: Uri
  ): Map<String, Any?> {
    var name: String? = null
    var size: Long? = null
    val resolver = context.contentResolver

    // Query failures are swallowed, so name and size stay null while the URI is still returned.
    try {
      resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { cursor ->
          if (cursor.moveToFirst()) {
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
              name = cursor.getString(nameIndex)
            }
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
              size = cursor.getLong(sizeIndex)
            }
          }
        }
    } catch (_: Exception) {
    }

    val mimeType = try {
      resolver.getType(uri)
    } catch (_: Exception) {
      null
    }

    return mapOf(
      "uri" to uri.toString(),
      "name" to name,
      "size" to size?.toDouble(),
      "mimeType" to mimeType
    )
  }
}
