package expo.modules.yubico

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.yubico.yubikit.android.transport.usb.UsbYubiKeyDevice
import expo.modules.kotlin.AppContext
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpoYubicoModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = ExpoYubicoModule().apply { appContext = AppContext(app) }
  private val js = module.definition()

  @Test
  fun initFindsAYubiKeyOnUsbAndLosesItWhenPulledOut() {
    val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1050, 0x0407, 0, 0, 0, "Yubico", "YubiKey", "1",
      arrayOf(), "1", false, false, false, false, false).build(IUsbSerialReader.Default())
    shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)

    assertEquals(true, js.callAsync("init").get(5, TimeUnit.SECONDS))
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(module.yubiKey.value is UsbYubiKeyDevice)

    app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    for (i in 1..50) {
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
}
