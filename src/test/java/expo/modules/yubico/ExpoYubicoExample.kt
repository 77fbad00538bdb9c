/*
 * Drives the module end to end the way JavaScript would, with no real device. The sequence is
 * init, then a YubiKeyStandIn posted as the connected key, then bind, a sign with the bound key, a
 * recover against a two-entry list, and finally the two plain functions that print an alert
 * message and a result.
 */
package expo.modules.yubico

import android.os.Looper
import expo.modules.kotlin.AppContext
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yubikey.YubiKeyStandIn

/** The app's part: `mvn -q test -Dtest=ExpoYubicoExample` calls ExpoYubico as JavaScript would, with a stand-in key. */
@RunWith(RobolectricTestRunner::class)
class ExpoYubicoExample {
  @Test
  fun run() {
    val module = ExpoYubicoModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication()) }
    val js = module.definition()
    fun await(name: String, vararg args: Any?): Any? {
      // Blocks up to 30 seconds on the future the stub bridge settles, so a rejection surfaces as
      // an ExecutionException and ends the run; Map results are printed as JSON indented by two
      // spaces.
      val result = js.callAsync(name, *args).get(30, TimeUnit.SECONDS)
      println("$name → ${if (result is Map<*, *>) JSONObject(result).toString(2) else result}")
      return result
    }

    await("init")
    module.yubiKey.postValue(YubiKeyStandIn(12345678))
    // postValue only queues the key for the main thread, so the main looper must be idled before
    // bind, or bind would still see no connected key.
    shadowOf(Looper.getMainLooper()).idle()
    val bound = await("bind") as Map<*, *>
    await("sign", "pay 5 coins")
    val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public as ECPublicKey
    // The entry for a foreign serial comes first, so recover has to choose the entry whose serial
    // matches the connected key rather than simply the first one.
    val list = listOf(
      mapOf("serialNumber" to "87654321", "publicKey" to Utils.genResult(other, ByteArray(0), "87654321").publicKey),
      mapOf("serialNumber" to bound["serialNumber"], "publicKey" to bound["publicKey"])
    )
    await("recover", mapOf("list" to list))
    js.call("setNfcScanAlertMessage", "Hold your YubiKey near the phone")
    js.call("finish", true, "Done")
  }
}
