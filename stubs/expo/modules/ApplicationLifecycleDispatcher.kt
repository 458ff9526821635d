// Stand-in for Expo's ApplicationLifecycleDispatcher: runs each package's application listeners.
package expo.modules

import android.app.Application

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) {
    ExpoModulesPackageList.getPackageList()
      .flatMap { it.createApplicationLifecycleListeners(application) }
      .forEach { it.onCreate(application) }
  }
}
