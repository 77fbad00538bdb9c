/*
 * Exposes a YubiKey's PIV applet to JavaScript as an Expo module. init starts USB discovery and
 * keeps the attached device in the yubiKey LiveData. bind, recover and sign each read that value,
 * reject with NO_CONNECTED when it is null, and otherwise open a smart-card connection and do
 * their PIV work inside its callback. bind creates an EC P-256 key in the SIGNATURE slot, stores a
 * self-signed certificate for it and returns an ECDH secret. recover rebuilds that secret for a
 * stored public key found by serial number, and sign signs text with the slot's key, so init must
 * run first.
 */
package expo.modules.yubico

import android.content.Context
import android.util.Base64
import androidx.lifecycle.MutableLiveData
import com.yubico.yubikit.android.YubiKitManager
import com.yubico.yubikit.android.transport.usb.UsbConfiguration
import com.yubico.yubikit.android.transport.usb.UsbYubiKeyDevice
import com.yubico.yubikit.core.YubiKeyDevice
import com.yubico.yubikit.core.smartcard.SmartCardConnection
import com.yubico.yubikit.piv.KeyType
import com.yubico.yubikit.piv.ManagementKeyType
import com.yubico.yubikit.piv.PinPolicy
import com.yubico.yubikit.piv.PivSession
import com.yubico.yubikit.piv.Slot
import com.yubico.yubikit.piv.TouchPolicy
import com.yubico.yubikit.piv.jca.PivAlgorithmParameterSpec
import com.yubico.yubikit.piv.jca.PivProvider
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.util.Date
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.operator.ContentSigner

class ExpoYubicoModule : Module() {
  /**
   * The getter throws ReactContextLost when the React context is gone, so init fails before
   * building a manager.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private var yubiKitManager: YubiKitManager? = null
  /**
   * Holds the attached device or null; USB callbacks write it with postValue while the PIV
   * functions read it with value, so a posted change shows only once the main thread has applied
   * it.
   */
  val yubiKey = MutableLiveData<YubiKeyDevice?>()

  // Each module class must implement the definition function. The definition consists of components
  // that describes the module's functionality and behavior.
  override fun definition() = ModuleDefinition {
    println("[YOUBIKEY SDK 创建]");
    // Sets the name of the module that JavaScript code will use to refer to the module.
    Name("ExpoYubico")

    // Define a JavaScript function
    Function("setNfcScanAlertMessage") { message: String ->
      println("setNfcScanAlertMessage message: $message");
    }

    // Define a JavaScript function
    Function("finish") { isSuccess: Boolean, message: String ->
      println("finish isSuccess: $isSuccess ,message: $message");
    }

    AsyncFunction("init") { promise: Promise ->
      println("[YOUBIKEY初始化]")
      // Discovery on any earlier manager is stopped before replacing it, so repeated init calls
      // leave only one discovery callback active.
      yubiKitManager?.stopUsbDiscovery();
      yubiKitManager = YubiKitManager(context);

      // Set up USB discovery
      val config = UsbConfiguration();
      // Runs for each YubiKey plugged in; the latest device replaces the stored one.
      yubiKitManager!!.startUsbDiscovery(config) { d: UsbYubiKeyDevice ->
        println("[YOUBIKEY] 连接USB");
        // Store a reference to the YubiKeyDevice
        yubiKey.postValue(d);

        // Set an onClose callback to clean up state when the user disconnects the YubiKey
        d.setOnClosed{
          println("[YOUBIKEY] 断开USB");
          // Clearing the device makes later calls reject with NO_CONNECTED instead of using a
          // closed device.
          yubiKey.postValue(null);
        };
      }
      // Resolves once discovery has started, whether or not a key is attached yet.
      promise.resolve(true)
    }

    AsyncFunction("bind") { promise: Promise -> bind(promise) }

    AsyncFunction("recover") { list: UsbKeyList, promise: Promise -> recover(list.list, promise) }

    AsyncFunction("sign") { message: String, promise: Promise -> sign(message, promise) }
  }


  /**
   * Signs the UTF-8 bytes of message with the SIGNATURE slot key and resolves with the base64
   * signature and the device serial number.
   */
  private fun sign(message: String, promise: Promise) {
    if (yubiKey.value == null) {
      promise.reject("NO_CONNECTED", "Please connect yubico", null);
    } else {
      yubiKey.value!!.requestConnection(SmartCardConnection::class.java) { result ->
        try {
          val connection = result.value;
          val session = PivSession(connection);
          val serialNumber = session.serialNumber;
          val provider = PivProvider(session);

          // The keystore is backed by the PIV session, so load takes no stream and aliases map to
          // slots on the device.
          val ks = KeyStore.getInstance("YKPiv", provider);
          ks.load(null);
          val certificate = ks.getCertificate(Slot.SIGNATURE.stringAlias);
          val publicKey = certificate.publicKey;
          // The fixed PIN "123456" is passed as the key password, matching the PIN that bind sets.
          val privateKey = ks.getKey(Slot.SIGNATURE.stringAlias, "123456".toCharArray()) as PrivateKey;
          val keyType = KeyType.fromKey(publicKey).params.algorithm;
          // Picks the SHA-256 signature scheme for the slot's key type; the when covers both
          // algorithms, so no else branch is needed.
          val signatureAlgorithm = when (keyType) {
            KeyType.Algorithm.RSA -> "SHA256withRSA"
            KeyType.Algorithm.EC -> "SHA256withECDSA"
          }
          val signature = Signature.getInstance(signatureAlgorithm, provider);
          signature.initSign(privateKey);
          signature.update(message.toByteArray());
          val signed = signature.sign();
          val signResult = SingResult();
          // NO_WRAP keeps the base64 text on one line without trailing newlines.
          signResult.signature = Base64.encodeToString(signed, Base64.NO_WRAP);
          signResult.serialNumber = serialNumber.toString();
          promise.resolve(signResult);
        } catch (e: Exception) {
          // Any failure lands here, including an empty slot, where getCertificate returns null and
          // reading its publicKey throws.
          promise.reject("UNKNOWN_ERROR", e.message, null);
        }
      }
    }
  }

  /**
   * Sets the PIN from the PUK, generates a P-256 key in the SIGNATURE slot, stores a self-signed
   * certificate for it, and resolves with the public key, an ECDH secret and the serial number.
   */
  private fun bind(promise: Promise) {
    if (yubiKey.value == null) {
      promise.reject("NO_CONNECTED", "Please connect yubico", null);
    } else {
      yubiKey.value!!.requestConnection(SmartCardConnection::class.java) { result ->
        try {
          val connection = result.value;
          val session = PivSession(connection);
          // reset the PIN with the PUK
          val puk = "12345678".toCharArray();
          val pin = "123456".toCharArray();

          // Resetting the PIN with the PUK makes the PIN known for the later steps; a different
          // PUK throws and the promise is rejected.
          session.unblockPin(puk, pin);
          // Management key authentication must come before key generation and putCertificate.
          session.authenticate(ManagementKeyType.TDES, Constant.DEF_MANAGEMENT_KEY);
          val provider = PivProvider(session);
          val keyPairGenerator = KeyPairGenerator.getInstance("YKPivEC", provider);
          // The PIN is placed in the spec so the provider can use the new private key later in the
          // certificate signer.
          keyPairGenerator.initialize(PivAlgorithmParameterSpec(
            Slot.SIGNATURE,
            KeyType.ECCP256,
            PinPolicy.DEFAULT,
            TouchPolicy.DEFAULT,
            pin
          ));

          val keyPair: KeyPair = keyPairGenerator.generateKeyPair();
          val ecPublicKey: ECPublicKey = keyPair.public as ECPublicKey;

          // calculateSecret uses the slot's private key, so the PIN is verified first.
          session.verifyPin(pin);

          // ECDH
          val secret = session.calculateSecret(Slot.SIGNATURE, ecPublicKey.w);
          // Self-signed certificate for the generated key
          val subject = X500Name("CN=Generated EC Example");
          val notBefore = Date();
          val notAfter = Date();
          val serial = BigInteger("123456789");

          // Re-parses the encoded public key as SubjectPublicKeyInfo, the form the BouncyCastle
          // builder takes.
          val subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(
            ASN1Sequence.getInstance(
              keyPair.public.encoded
            )
          )
          // Issuer and subject are the same name, which makes the certificate self-signed.
          val builder = X509v3CertificateBuilder(
            subject,
            serial,
            notBefore,
            notAfter,
            subject,
            subjectPublicKeyInfo
          )

          // The builder writes the to-be-signed bytes into messageBuffer, and getSignature then
          // signs them on the device with ECDSA-SHA256, matching the algorithm identifier
          // returned.
          val certHolder = builder.build(object : ContentSigner {
            private val messageBuffer = ByteArrayOutputStream()

            override fun getAlgorithmIdentifier(): AlgorithmIdentifier {
              return AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
            }

            override fun getOutputStream(): OutputStream {
              return messageBuffer
            }

            override fun getSignature(): ByteArray {

              val sig =
                Signature.getInstance("SHA256withECDSA", provider)
              sig.initSign(keyPair.private)
              sig.update(messageBuffer.toByteArray())
              return sig.sign()
            }
          })

          // Converts the BouncyCastle holder into a JCA X509Certificate, the type putCertificate
          // takes.
          val cf = CertificateFactory.getInstance("X.509")
          val cert: X509Certificate = cf.generateCertificate(
            ByteArrayInputStream(certHolder.encoded)
          ) as X509Certificate
          session.putCertificate(Slot.SIGNATURE, cert);
          promise.resolve(Utils.genResult(ecPublicKey, secret, session.serialNumber.toString()));
        } catch (e: Exception) {
          promise.reject("UNKNOWN_ERROR", e.message, null);
        }
      };
    }
  }

  /**
   * Finds the entry whose serialNumber equals the connected key's serial and recomputes the ECDH
   * secret for its public key.
   */
  private fun recover(usbKeyList: Array<UsbKey>, promise: Promise) {
    println("[yubiKey recover] : ${usbKeyList.getOrNull(0)?.publicKey}");
    if (yubiKey.value == null) {
      promise.reject("NO_CONNECTED", "Please connect yubico", null);
    } else {
      yubiKey.value!!.requestConnection(SmartCardConnection::class.java) { result ->
        try {
          val connection = result.value;
          val session = PivSession(connection);
          val serialNumber = session.serialNumber.toString();
          var usbKey: UsbKey? = null;
          // Linear search; with duplicate serial numbers the first match wins.
          for (key in usbKeyList) {
            if (key.serialNumber == serialNumber) {
              usbKey = key
              break;
            }
          }
          if (usbKey == null) {
            promise.reject("SERIAL_NUMBER_NOT_FOUND", "not found serialNumber : $serialNumber ", null);
            // Leaving the callback here keeps the promise from being settled a second time.
            return@requestConnection;
          }
          session.verifyPin("123456".toCharArray());
          val ecPublicKey = Utils.toEcPublicKey(usbKey.publicKey);
          // Same calculation as in bind, so the public key saved from bind gives back the same
          // secret.
          val secret = session.calculateSecret(Slot.SIGNATURE, ecPublicKey.w);
          promise.resolve(Utils.genResult(ecPublicKey, secret, serialNumber));
        } catch (e: Exception) {
          promise.reject("UNKNOWN_ERROR", e.message, null);
        }
      }
    }
  }
}
