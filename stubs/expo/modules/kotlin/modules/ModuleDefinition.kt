// Stand-in for expo-modules-core's module definition DSL (Name, Function, AsyncFunction in the forms
// the module uses), with the JS bridge's share that the host would do: call a function by its JS name
// with JS values.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.fromJS
import expo.modules.kotlin.records.toJS
import java.util.concurrent.CompletableFuture

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
  val functions = HashMap<String, (List<Any?>) -> Any?>()
  val asyncFunctions = HashMap<String, (List<Any?>, Promise) -> Unit>()

  /** The name JS knows the module by; the bridge here calls functions by their own names alone. */
  fun Name(name: String) {}

  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
    // A missing argument throws IndexOutOfBoundsException here, whereas expo-modules-core checks
    // the argument count and reports its own error.
    functions[name] = { args -> body(fromJS(args[0], P0::class.java) as P0) }
  }

  inline fun <reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> Any?) {
    functions[name] = { args -> body(fromJS(args[0], P0::class.java) as P0, fromJS(args[1], P1::class.java) as P1) }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    asyncFunctions[name] = { _, promise -> body(promise) }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) {
    asyncFunctions[name] = { args, promise -> body(fromJS(args[0], P0::class.java) as P0, promise) }
  }

  /** Calls a Function by its JS name with JS values and returns its value. */
  fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.toList())

  /** Calls an AsyncFunction by its JS name with JS values; the future settles as its JS promise would. */
  fun callAsync(name: String, vararg args: Any?): CompletableFuture<Any?> {
    val future = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        future.complete(toJS(value))
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        future.completeExceptionally(CodedException(code, message, cause))
      }
    }
    try {
      // Runs the body at once on the calling thread, unlike expo-modules-core, which runs an
      // AsyncFunction on a background queue.
      asyncFunctions.getValue(name)(args.toList(), promise)
    } catch (e: Exception) {
      future.completeExceptionally(e as? CodedException ?: CodedException("ERR_UNEXPECTED", e.message, e))
    }
    return future
  }
}
