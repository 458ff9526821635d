/*
 * Registers ImageCacheTuningLifecycleListener with the Expo host, so its onCreate runs when the
 * Application is created. It also holds the log tag and cache size that the listener reads.
 */
package expo.modules.imagecachetuning

import android.content.Context
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

class ImageCacheTuningPackage : Package {
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> {
    return listOf(ImageCacheTuningLifecycleListener())
  }
}

internal const val TAG = "ImageCacheTuning"
/**
 * 1536 × 1024 × 1024 = 1,610,612,736 bytes.
 */
internal const val DISK_CACHE_SIZE_BYTES = 1536L * 1024L * 1024L
