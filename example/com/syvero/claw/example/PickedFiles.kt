package com.syvero.claw.example

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Another app's files, served through its content provider: what a user picks or shares.
 * A file whose name starts with "denied" refuses access, as a provider does once a grant is gone.
 */
class PickedFiles : ContentProvider() {
  override fun onCreate() = true

  private fun file(uri: Uri) = File(dir(), uri.lastPathSegment!!)

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
      if (file(uri).exists()) addRow(arrayOf(file(uri).name, file(uri).length()))
    }

  override fun getType(uri: Uri) = URLConnection.guessContentTypeFromName(file(uri).name) ?: "application/octet-stream"

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    if (file(uri).name.startsWith("denied")) throw SecurityException("Permission Denial: reading $uri")
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

  companion object {
    const val AUTHORITY = "com.example.otherapp.files"
    private fun dir() = File(RuntimeEnvironment.getApplication().cacheDir, "otherapp").apply { mkdirs() }

    /** Puts a file in the other app and returns its content Uri. */
    fun add(name: String, bytes: ByteArray): Uri {
      Robolectric.setupContentProvider(PickedFiles::class.java, AUTHORITY)
      File(dir(), name).writeBytes(bytes)
      return Uri.parse("content://$AUTHORITY/$name")
    }
  }
}
