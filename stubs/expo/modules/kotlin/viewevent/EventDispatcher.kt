// Stand-in for Expo modules core's EventDispatcher: `val onX by EventDispatcher<T>()` sends a view
// event named after the property to the JS caller.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher<T> {
  operator fun getValue(view: ExpoView, property: KProperty<*>) = ViewEventCallback<T>(property.name, view)
}

class ViewEventCallback<T>(private val name: String, private val view: ExpoView) {
  operator fun invoke(body: T) {
    view.appContext.emit(view, name, body)
  }
}
