// Stand-in for Expo modules core's module definition DSL: what a module declares (name, events,
// functions, listeners, views, activity contracts), kept for AppContext to call.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.views.ViewDefinition
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, AsyncFunction>,
  val listeners: Map<String, List<() -> Unit>>,
  val views: List<ViewDefinition<*>>,
  val activityContracts: List<AppContextActivityResultCaller.() -> Unit>,
)

/** A declared function: its argument types and body; [async] ones run on a queue and settle a promise. */
open class AsyncFunction(
  val name: String,
  val types: List<KType>,
  val async: Boolean,
  val body: suspend (Array<Any?>) -> Any?,
) {
  var queue: CoroutineScope? = null

  val takesPromise: Boolean
    get() = types.lastOrNull()?.classifier == Promise::class

  /**
   * This stub takes any CoroutineScope; Expo modules core's runOnQueue takes a Queues value, such
   * as Queues.MAIN.
   */
  fun runOnQueue(queue: CoroutineScope) = apply { this.queue = queue }
}

class AsyncFunctionBuilder(val builder: ModuleDefinitionBuilder, val name: String)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder(private val module: Module?) {
  private var name: String? = null
  private val events = mutableListOf<String>()
  private val listeners = mutableMapOf<String, MutableList<() -> Unit>>()
  private val views = mutableListOf<ViewDefinition<*>>()
  private val contracts = mutableListOf<AppContextActivityResultCaller.() -> Unit>()
  val functions = linkedMapOf<String, AsyncFunction>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun add(function: AsyncFunction) = function.also { functions[it.name] = it }

  fun listener(event: String, body: () -> Unit) {
    listeners.getOrPut(event) { mutableListOf() } += body
  }

  /**
   * Only these four lifecycle hooks exist here; Expo modules core also offers OnCreate,
   * OnNewIntent, OnActivityResult and OnUserLeavesActivity.
   */
  fun OnDestroy(body: () -> Unit) = listener("onDestroy", body)
  fun OnActivityEntersForeground(body: () -> Unit) = listener("onActivityEntersForeground", body)
  fun OnActivityEntersBackground(body: () -> Unit) = listener("onActivityEntersBackground", body)
  fun OnActivityDestroys(body: () -> Unit) = listener("onActivityDestroys", body)

  fun RegisterActivityContracts(body: AppContextActivityResultCaller.() -> Unit) {
    contracts += body
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    views += ViewDefinitionBuilder(viewClass).apply(body).build()
  }

  /**
   * This stub has Function overloads for up to two arguments and AsyncFunction overloads for up to
   * six, and no Constants or Property, all of which Expo modules core provides.
   */
  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) =
    add(AsyncFunction(name, emptyList(), false) { body() })

  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) =
    add(AsyncFunction(name, listOf(typeOf<P0>()), false) { body(it[0] as P0) })

  inline fun <reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> Any?) =
    add(AsyncFunction(name, listOf(typeOf<P0>(), typeOf<P1>()), false) { body(it[0] as P0, it[1] as P1) })

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    add(AsyncFunction(name, emptyList(), true) { body() })

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) =
    add(AsyncFunction(name, listOf(typeOf<P0>()), true) { body(it[0] as P0) })

  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) =
    add(AsyncFunction(name, listOf(typeOf<P0>(), typeOf<P1>()), true) { body(it[0] as P0, it[1] as P1) })

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> Any?,
  ) = add(AsyncFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), true) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  })

  inline fun <reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> Any?,
  ) = add(AsyncFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), true) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  })

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> Any?,
  ) = add(AsyncFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>()), true) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  })

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> Any?,
  ) = add(
    AsyncFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>()), true) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5)
    }
  )

  fun build() = ModuleDefinitionData(
    name ?: module?.javaClass?.simpleName ?: "",
    events,
    functions,
    listeners,
    views,
    contracts,
  )
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()
