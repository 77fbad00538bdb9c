// Stand-in for expo-modules-core's Promise: how a module settles the JS promise of an AsyncFunction.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
