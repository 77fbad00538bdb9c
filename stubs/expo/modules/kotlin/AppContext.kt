// Stand-in for expo-modules-core's AppContext (npm serves only its sources, which need React Native's
// native build): what the module reads of it, the host's Android context.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
