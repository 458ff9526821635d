// Stand-in for Expo's ReactActivityDelegateWrapper: when the activity is created it creates the
// AppContext with the modules of ExpoModulesPackageList, and passes the activity's lifecycle to it.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean, // picks React's renderer, which is not here
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  lateinit var appContext: AppContext
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    appContext = AppContext(plainActivity, ExpoModulesPackageList.getModulesList())
    appContext.currentActivity = plainActivity
    delegate.onCreate(savedInstanceState)
  }

  override fun onResume() {
    appContext.currentActivity = plainActivity
    appContext.onActivityEntersForeground()
    delegate.onResume()
  }

  override fun onPause() {
    appContext.onActivityEntersBackground()
    delegate.onPause()
  }

  override fun onDestroy() {
    appContext.onActivityDestroys()
    appContext.onDestroy()
    delegate.onDestroy()
  }

  override fun onBackPressed() = delegate.onBackPressed()
}
