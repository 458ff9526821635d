package com.syvero.claw.example

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Another app's files, served through its content provider: what a user picks or shares.
 * A file whose name starts with "denied" refuses access, as a provider does once a grant is gone.
 */
class PickedFiles : ContentProvider() {
  override fun onCreate() = true

  private fun file(uri: Uri) = File(dir(), uri.lastPathSegment!!)

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
    query(uri, projection, selection, args, order, null)

  /** A file whose name starts with "slow" answers its query only when the query is cancelled. */
  override fun query(
    uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?, signal: CancellationSignal?,
  ): Cursor {
    while (file(uri).name.startsWith("slow")) {
      signal?.throwIfCanceled()
      Thread.sleep(20)
    }
    return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
      if (file(uri).exists()) addRow(arrayOf(file(uri).name, file(uri).length()))
    }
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

    /** Puts a file in the other app (installed with its provider) and returns its content Uri. */
    fun add(name: String, bytes: ByteArray): Uri {
      val packageManager = RuntimeEnvironment.getApplication().packageManager
      if (packageManager.resolveContentProvider(AUTHORITY, 0) == null) {
        val app = ApplicationInfo().apply { packageName = "com.example.otherapp"; uid = 10_999 }
        val provider = ProviderInfo().apply {
          authority = AUTHORITY; this.name = PickedFiles::class.java.name; packageName = app.packageName; applicationInfo = app; exported = true
        }
        shadowOf(packageManager).installPackage(PackageInfo().apply { packageName = app.packageName; applicationInfo = app; providers = arrayOf(provider) })
        Robolectric.setupContentProvider(PickedFiles::class.java, AUTHORITY)
      }
      File(dir(), name).writeBytes(bytes)
      return Uri.parse("content://$AUTHORITY/$name")
    }
  }
}
