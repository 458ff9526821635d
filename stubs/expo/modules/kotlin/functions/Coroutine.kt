// Stand-in for Expo modules core's `AsyncFunction(name) Coroutine { ... }`: a suspending function body.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunction
import expo.modules.kotlin.modules.AsyncFunctionBuilder
import kotlin.reflect.typeOf

@Suppress("FunctionName")
inline infix fun AsyncFunctionBuilder.Coroutine(crossinline body: suspend () -> Any?) =
  builder.add(AsyncFunction(name, emptyList(), true) { body() })

/**
 * Here only zero or one argument; Expo modules core allows more.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified P0> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0) -> Any?) =
  builder.add(AsyncFunction(name, listOf(typeOf<P0>()), true) { body(it[0] as P0) })
