// Stand-in for Expo modules core's view definition DSL: how a native view is made, its props and events.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.types.convert
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class ViewDefinition<T : View>(
  val name: String,
  val viewClass: KClass<T>,
  val events: List<String>,
  private val props: Map<String, Pair<KType, (T, Any?) -> Unit>>,
  private val onUpdate: ((T) -> Unit)?,
) {
  fun create(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  /** Applies one batch of props by name, then runs OnViewDidUpdateProps once. */
  @Suppress("UNCHECKED_CAST")
  fun updateProps(view: View, values: Map<String, Any?>) {
    for ((key, value) in values) {
      val (type, setter) = props[key] ?: continue
      setter(view as T, convert(value, type))
    }
    onUpdate?.invoke(view as T)
  }
}

@Suppress("FunctionName")
class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
  private var name: String = viewClass.java.simpleName
  private val events = mutableListOf<String>()
  private var onUpdate: ((T) -> Unit)? = null
  val props = linkedMapOf<String, Pair<KType, (T, Any?) -> Unit>>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
    props[name] = typeOf<P>() to { view: T, value: Any? -> body(view, value as P) }
  }

  fun OnViewDidUpdateProps(body: (T) -> Unit) {
    onUpdate = body
  }

  fun build() = ViewDefinition(name, viewClass, events, props, onUpdate)
}
