// Stand-in for Expo modules core's Module: the base class of each native module, hosted by AppContext.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  private var context: AppContext? = null
  internal lateinit var definitionData: ModuleDefinitionData

  val appContext: AppContext
    get() = context ?: throw IllegalStateException("The module is not attached to an AppContext")

  abstract fun definition(): ModuleDefinitionData

  internal fun attach(appContext: AppContext) {
    context = appContext
    definitionData = definition()
  }

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.emit(definitionData.name, name, body)
  }
}
