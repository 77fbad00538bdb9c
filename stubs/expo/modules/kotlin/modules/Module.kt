// Stand-in for expo-modules-core's Module: a native module that the host hands an AppContext
// and asks for its definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
