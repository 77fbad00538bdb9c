// Stand-in for expo-modules-core's exceptions: an error with the code that a JS promise is rejected with,
// and the one the module throws.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable? = null) : Exception(message, cause)

object Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost")
}
