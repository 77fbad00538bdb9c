/*
 * Runs ExpoYubicoModule under Robolectric through the stub bridge and checks each JS entry point.
 * It covers USB discovery and detach in init, the key point, secret and serial from bind, serial
 * matching in recover, a verifiable ECDSA signature from sign, the NO_CONNECTED rejections and
 * what setNfcScanAlertMessage and finish print. JUnit builds a new instance per test, so each test
 * gets a fresh module and bridge. Most tests set a YubiKeyStandIn directly as the connected key,
 * then call through the async bridge and wait on its future.
 */
package expo.modules.yubico

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.yubico.yubikit.android.transport.usb.UsbYubiKeyDevice
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.util.Base64
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yubikey.YubiKeyStandIn

@RunWith(RobolectricTestRunner::class)
class ExpoYubicoModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = ExpoYubicoModule().apply { appContext = AppContext(app) }
  private val js = module.definition()

  @Test
  fun initFindsAYubiKeyOnUsbAndLosesItWhenPulledOut() {
    val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1050, 0x0407, 0, 0, 0, "Yubico", "YubiKey", "1",
      arrayOf(), "1", false, false, false, false, false).build(IUsbSerialReader.Default())
    // The shadow UsbManager lists the device as attached, and the true flag marks permission as
    // already granted, so init can open it without a permission prompt.
    shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)

    assertEquals(true, js.callAsync("init").get(5, TimeUnit.SECONDS))
    // Idling the main looper runs the main-thread work init left pending before yubiKey is read.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(module.yubiKey.value is UsbYubiKeyDevice)

    app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    // Detach handling may finish off the main thread, so the loop idles and polls for up to about
    // two seconds (100 tries of 20 ms) before asserting the key is gone.
    for (i in 1..100) {
      shadowOf(Looper.getMainLooper()).idle()
      if (module.yubiKey.value == null) break
      Thread.sleep(20)
    }
    assertNull(module.yubiKey.value)
  }

  @Test
  fun setNfcScanAlertMessageAndFinishPrintTheirMessage() {
    val out = ByteArrayOutputStream()
    val stdout = System.out
    // Standard output goes to a buffer so the printed text can be matched; finally restores it
    // even when a call throws, so later tests don't write into the buffer.
    System.setOut(PrintStream(out, true))
    try {
      js.call("setNfcScanAlertMessage", "Hold your key near the phone")
      js.call("finish", true, "Bound")
    } finally {
      System.setOut(stdout)
    }
    assertTrue(out.toString().contains("Hold your key near the phone"))
    assertTrue(out.toString().contains("isSuccess: true ,message: Bound"))
  }

  private fun bound(): Map<*, *> {
    // Robolectric runs the test on the main thread, so setting value directly makes the key
    // visible at once and bind needs no looper idle.
    module.yubiKey.value = YubiKeyStandIn(SERIAL)
    return call("bind")
  }

  private fun call(name: String, vararg args: Any?) = js.callAsync(name, *args).get(30, TimeUnit.SECONDS) as Map<*, *>

  /**
   * Unwraps the ExecutionException from the future to read the code the promise was rejected with;
   * a cause that isn't a CodedException fails the cast.
   */
  private fun rejection(name: String, vararg args: Any?) =
    (assertThrows(ExecutionException::class.java) { call(name, *args) }.cause as CodedException).code

  @Test
  fun bindMakesAP256KeyAndResolvesItsPointSecretAndSerial() {
    val result = bound()
    val point = Base64.getDecoder().decode(result["publicKey"] as String)
    // An uncompressed P-256 point: the 0x04 prefix, then 32 bytes of X and 32 of Y, 65 bytes in
    // all.
    assertEquals(65, point.size)
    assertEquals(4.toByte(), point[0])
    assertEquals(32, Base64.getDecoder().decode(result["secret"] as String).size)
    assertEquals(SERIAL.toString(), result["serialNumber"])
  }

  @Test
  fun recoverRecomputesTheSecretForTheEntryOfTheKeysSerialOnly() {
    val result = bound()
    val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public as ECPublicKey
    val otherEntry = mapOf("serialNumber" to "1", "publicKey" to Utils.genResult(other, ByteArray(0), "1").publicKey)
    val list = listOf(otherEntry, mapOf("serialNumber" to result["serialNumber"], "publicKey" to result["publicKey"]))
    // The result must equal what bind returned, secret included, while the serial-1 entry listed
    // first is passed over.
    assertEquals(result, call("recover", mapOf("list" to list)))
    // With only the foreign entry left, no serial matches the key and the promise rejects.
    assertEquals("SERIAL_NUMBER_NOT_FOUND", rejection("recover", mapOf("list" to list.take(1))))
  }

  @Test
  fun signsWithTheBoundKey() {
    val result = bound()
    val signed = call("sign", "pay 5 coins")
    val verifier = Signature.getInstance("SHA256withECDSA")
    // Verifying against the public key from bind shows that sign used the private key bind
    // generated.
    verifier.initVerify(Utils.toEcPublicKey(result["publicKey"] as String))
    verifier.update("pay 5 coins".toByteArray())
    assertTrue(verifier.verify(Base64.getDecoder().decode(signed["signature"] as String)))
    assertEquals(SERIAL.toString(), signed["serialNumber"])
  }

  @Test
  fun bindRecoverAndSignRejectWithNoKeyConnected() {
    // With nothing set in yubiKey every call rejects; recover does so even for an entry that has
    // no publicKey.
    assertEquals("NO_CONNECTED", rejection("bind"))
    assertEquals("NO_CONNECTED", rejection("recover", mapOf("list" to listOf(mapOf("serialNumber" to "1")))))
    assertEquals("NO_CONNECTED", rejection("sign", "pay 5 coins"))
  }

  companion object {
    const val SERIAL = 12345678
  }
}
