// Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks: one
// SQLite table of items, inserted and queried through the content resolver. Register it with
// Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY).
package devices

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore.MediaColumns

class MediaStoreProvider : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL(
      "CREATE TABLE media (${MediaColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT, " +
        "${MediaColumns.DISPLAY_NAME} TEXT, ${MediaColumns.RELATIVE_PATH} TEXT, ${MediaColumns.OWNER_PACKAGE_NAME} TEXT, " +
        "${MediaColumns.DATE_ADDED} INTEGER, ${MediaColumns.SIZE} INTEGER, ${MediaColumns.MIME_TYPE} TEXT)"
    )
    return true
  }

  /** The collection of a Uri such as content://media/external/images/media[/id]: "images". */
  private fun collection(uri: Uri) = uri.pathSegments.getOrElse(1) { "file" }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val row = ContentValues(values).apply { put("collection", collection(uri)) }
    return ContentUris.withAppendedId(uri, db.insertOrThrow("media", null, row))
  }

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
    val where = listOfNotNull("collection = ?", selection?.let { "($it)" }).joinToString(" AND ")
    return db.query("media", projection, where, arrayOf(collection(uri)) + (args ?: emptyArray()), null, null, order)
  }

  override fun getType(uri: Uri): String? = null

  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
