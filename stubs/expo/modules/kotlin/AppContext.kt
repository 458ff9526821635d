// Stand-in for Expo modules core's AppContext: creates the app's modules, calls their functions by
// name with converted arguments, makes their views, and passes their events to the JS caller.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.activity.ComponentActivity
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.types.convert
import expo.modules.kotlin.views.ExpoView
import expo.modules.kotlin.views.ViewDefinition
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

class AppContext(context: Context, moduleClasses: List<Class<out Module>>) {
  /**
   * Here this is just the application context; in Expo modules core, reactContext is React
   * Native's ReactApplicationContext, held weakly, and it gives null once that context is gone.
   */
  val reactContext: Context? = context.applicationContext
  var currentActivity: Activity? = null

  /** Receives every event: (module name or view, event name, body). */
  var eventListener: (Any, String, Any?) -> Unit = { _, _, _ -> }

  private val modulesQueue = CoroutineScope(
    Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue") }.asCoroutineDispatcher() +
      SupervisorJob()
  )

  val modules: Map<String, Module> = moduleClasses
    .map { it.getDeclaredConstructor().newInstance() }
    .onEach { it.attach(this) }
    .associateBy { it.definitionData.name }

  private val views: Map<String, ViewDefinition<*>> =
    modules.values.flatMap { it.definitionData.views }.associateBy { it.name }

  init {
    val caller = AppContextActivityResultCaller { currentActivity as ComponentActivity }
    modules.values.forEach { module -> module.definitionData.activityContracts.forEach { caller.it() } }
  }

  internal fun emit(source: Any, name: String, body: Any?) = eventListener(source, name, body)

  /** Calls `module.function(...args)`; the result or rejection settles [promise]. */
  fun call(module: String, function: String, args: List<Any?>, promise: Promise) {
    val spec = modules[module]?.definitionData?.functions?.get(function)
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "$module.$function is not a function", null)
    val run: suspend () -> Unit = {
      try {
        val types = if (spec.takesPromise) spec.types.dropLast(1) else spec.types
        val converted = types.mapIndexed { i, type -> convert(args.getOrNull(i), type) }
        val result = spec.body((if (spec.takesPromise) converted + promise else converted).toTypedArray())
        if (!spec.takesPromise) promise.resolve(result.takeUnless { it == Unit })
      } catch (e: CodedException) {
        promise.reject(e.code, e.message, e)
      } catch (e: Throwable) {
        promise.reject("ERR_UNEXPECTED", e.message ?: e.toString(), e)
      }
    }
    if (spec.async) (spec.queue ?: modulesQueue).launch { run() } else kotlinx.coroutines.runBlocking { run() }
  }

  fun createView(name: String, context: Context): View =
    (views[name] ?: throw IllegalArgumentException("No view named $name")).create(context, this)

  fun updateProps(view: ExpoView, props: Map<String, Any?>) {
    views.values.first { it.viewClass.isInstance(view) }.updateProps(view, props)
  }

  fun onActivityEntersForeground() = dispatch("onActivityEntersForeground")

  fun onActivityEntersBackground() = dispatch("onActivityEntersBackground")

  fun onActivityDestroys() = dispatch("onActivityDestroys")

  fun onDestroy() = dispatch("onDestroy")

  private fun dispatch(event: String) =
    modules.values.forEach { module -> module.definitionData.listeners[event]?.forEach { it() } }
}
