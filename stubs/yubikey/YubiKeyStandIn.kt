// Stand-in for a YubiKey, a device: a YubiKit YubiKeyDevice that is its own SmartCardConnection and answers
// the PIV commands that YubiKit 2.5.0's PivSession sends for bind, recover and sign (firmware 5.2.7, the
// factory-default PIN, PUK and TDES management key), with real keys, ECDH, ECDSA and TDES from java.security.
package yubikey

import com.yubico.yubikit.core.Transport
import com.yubico.yubikit.core.YubiKeyConnection
import com.yubico.yubikit.core.YubiKeyDevice
import com.yubico.yubikit.core.smartcard.SmartCardConnection
import com.yubico.yubikit.core.util.Callback
import com.yubico.yubikit.core.util.Result
import com.yubico.yubikit.core.util.Tlv
import com.yubico.yubikit.core.util.Tlvs
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.SecretKeySpec

class YubiKeyStandIn(private val serial: Int) : YubiKeyDevice, SmartCardConnection {
  private class Status(val sw: Int) : Exception()

  private val managementKey = SecretKeySpec(ByteArray(24) { (it % 8 + 1).toByte() }, "DESede")
  private var pin = padded("123456")
  private val puk = padded("12345678")
  private var pinVerified = false
  private var authenticated = false
  private var witness: ByteArray? = null
  private val keys = HashMap<Int, KeyPair>()
  private val objects = HashMap<BigInteger, ByteArray>()

  override fun sendAndReceive(apdu: ByteArray): ByteArray {
    val data = when {
      apdu.size <= 5 -> ByteArray(0)
      apdu[4].toInt() == 0 -> apdu.copyOfRange(7, 7 + ((apdu[5].toInt() and 0xff) shl 8 or (apdu[6].toInt() and 0xff)))
      else -> apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xff))
    }
    return try {
      respond(apdu[1].toInt() and 0xff, apdu[3].toInt() and 0xff, data) + byteArrayOf(0x90.toByte(), 0)
    } catch (e: Status) {
      byteArrayOf((e.sw shr 8).toByte(), e.sw.toByte())
    }
  }

  private fun respond(ins: Int, p2: Int, data: ByteArray): ByteArray = when (ins) {
    0xa4 -> ByteArray(0).also { pinVerified = false; authenticated = false } // SELECT
    0xfd -> byteArrayOf(5, 2, 7) // GET VERSION
    0xf8 -> ByteBuffer.allocate(4).putInt(serial).array() // GET SERIAL
    // A wrong PIN gives 0x6982 with no retry counter, unlike a real YubiKey, which answers 0x63Cx
    // with the tries left and blocks the PIN at zero.
    0x20 -> ByteArray(0).also { pinVerified = data.contentEquals(pin) || fail(0x6982) } // VERIFY PIN
    0x2c -> ByteArray(0).also { // RESET RETRY: PUK, then the new PIN
      if (!data.copyOf(8).contentEquals(puk)) fail(0x6982)
      pin = data.copyOfRange(8, 16)
    }
    0x87 -> Tlv(0x7c, authenticate(p2, Tlvs.decodeMap(Tlvs.unpackValue(0x7c, data)))).bytes // GENERAL AUTHENTICATE
    0x47 -> { // GENERATE ASYMMETRIC, P-256 only
      if (!authenticated) fail(0x6982)
      if (Tlvs.decodeMap(Tlvs.unpackValue(0xac, data))[0x80]?.get(0) != 0x11.toByte()) fail(0x6a80)
      val generator = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
      val encoded = generator.generateKeyPair().also { keys[p2] = it }.public.encoded
      Tlv(0x7f49, Tlv(0x86, encoded.copyOfRange(encoded.size - 65, encoded.size)).bytes).bytes
    }
    0xdb -> ByteArray(0).also { // PUT DATA
      if (!authenticated) fail(0x6982)
      val tlvs = Tlvs.decodeMap(data)
      objects[BigInteger(1, tlvs[0x5c])] = tlvs.getValue(0x53)
    }
    0xcb -> Tlv(0x53, objects[BigInteger(1, Tlvs.unpackValue(0x5c, data))] ?: fail(0x6a82)).bytes // GET DATA
    else -> fail(0x6d00)
  }

  private fun authenticate(slot: Int, tlvs: Map<Int, ByteArray>): ByteArray {
    val tdes = Cipher.getInstance("DESede/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, managementKey) }
    if (slot == 0x9b) {
      val challenge = tlvs[0x81] ?: return Tlv(0x80, tdes.doFinal(ByteArray(8).also {
        SecureRandom().nextBytes(it)
        witness = it
      })).bytes
      authenticated = tlvs[0x80].contentEquals(witness) || fail(0x6982)
      return Tlv(0x82, tdes.doFinal(challenge)).bytes
    }
    val key = keys[slot] ?: fail(0x6a80)
    if (!pinVerified) fail(0x6982)
    // Each private-key operation clears the verification, so every sign or ECDH here needs a fresh
    // VERIFY regardless of slot, whereas on a real YubiKey that depends on the slot's PIN policy.
    pinVerified = false
    val peer = tlvs[0x85]
    val answer = if (peer != null) {
      val params = (key.public as ECPublicKey).params
      val point = ECPoint(BigInteger(1, peer.copyOfRange(1, 33)), BigInteger(1, peer.copyOfRange(33, 65)))
      KeyAgreement.getInstance("ECDH").run {
        init(key.private)
        doPhase(KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params)), true)
        generateSecret()
      }
    } else {
      Signature.getInstance("NONEwithECDSA").run {
        initSign(key.private)
        update(tlvs.getValue(0x81))
        sign()
      }
    }
    return Tlv(0x82, answer).bytes
  }

  private fun fail(sw: Int): Nothing = throw Status(sw)

  private fun padded(code: String) = ByteArray(8) { code.toByteArray().getOrElse(it) { 0xff.toByte() } }

  override fun getTransport() = Transport.USB

  override fun supportsConnection(connectionType: Class<out YubiKeyConnection>) = connectionType.isInstance(this)

  /**
   * Calls back at once on the caller's thread with this object, where YubiKit's USB device opens
   * the connection on a worker thread.
   */
  override fun <T : YubiKeyConnection> requestConnection(connectionType: Class<T>, callback: Callback<Result<T, IOException>>) =
    callback.invoke(Result.success(openConnection(connectionType)))

  override fun <T : YubiKeyConnection> openConnection(connectionType: Class<T>): T = connectionType.cast(this)

  override fun isExtendedLengthApduSupported() = true

  override fun getAtr() = ByteArray(0)

  override fun close() {}
}
