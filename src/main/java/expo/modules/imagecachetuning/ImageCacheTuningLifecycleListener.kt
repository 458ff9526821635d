/*
 * Replaces Glide's default setup when the application is created, so its disk cache lives in
 * internal cache storage with a 1536 MiB limit. Any failure is logged, and Glide keeps its default
 * configuration.
 */
package expo.modules.imagecachetuning

import android.app.Application
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import expo.modules.core.interfaces.ApplicationLifecycleListener

class ImageCacheTuningLifecycleListener : ApplicationLifecycleListener {
  override fun onCreate(application: Application) {
    try {
      Glide.init(
        application,
        GlideBuilder().setDiskCache(InternalCacheDiskCacheFactory(application, DISK_CACHE_SIZE_BYTES)),
      )
      Log.i(TAG, "Glide disk cache tuned to 1536MB")
    } catch (t: Throwable) {
      Log.w(TAG, "Glide disk cache tuning failed, falling back to defaults", t)
    }
  }
}
