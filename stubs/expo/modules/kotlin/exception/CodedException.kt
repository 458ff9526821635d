// Stand-in for Expo modules core's CodedException and Exceptions.
package expo.modules.kotlin.exception

open class CodedException(
  val code: String,
  message: String?,
  cause: Throwable?,
) : Exception(message, cause)

object Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The react context has been lost", null)
}
