// Stand-in for Expo modules core's ExpoView: the base of a module's native view.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

abstract class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  /** True when the view lays out its children with Android's own layout (not React's). */
  open val shouldUseAndroidLayout: Boolean = false
}
