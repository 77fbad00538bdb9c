/*
 * Converts between ECPublicKey objects and Base64 strings of the raw 65-byte point, and builds
 * Result records from a key, a secret and a serial number. toBase64PublicKey cuts the encoding
 * down to its trailing point, and toEcPublicKey reverses this by putting a fixed 26-byte header in
 * front before parsing.
 */
package expo.modules.yubico

import android.util.Base64

import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.interfaces.ECPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

class Utils {
    companion object {
        /**
         * Both Base64 strings use NO_WRAP, so no line breaks end up in the record; the serial
         * number is stored unchanged.
         */
        fun genResult(ecPublicKey: ECPublicKey, secret: ByteArray, serialNumber: String): Result {
            val result = Result()
            result.publicKey = toBase64PublicKey(ecPublicKey)
            result.secret = Base64.encodeToString(secret, Base64.NO_WRAP)
            result.serialNumber = serialNumber
            return result
        }

        // Keeps only the trailing 65-byte uncompressed EC point of the encoded key
        private fun toBase64PublicKey(ecPublicKey: ECPublicKey): String {
            // For a 91-byte encoding the range is 26 until 91; an encoding shorter than 65 bytes
            // makes copyOfRange throw.
            val encoded = ecPublicKey.encoded
            return Base64.encodeToString(
                encoded.copyOfRange(encoded.size - 65, encoded.size),
                Base64.NO_WRAP
            )
        }

        @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
        fun toEcPublicKey(base64PublicKey: String): ECPublicKey {
            val publicKeyBytes = Base64.decode(base64PublicKey, Base64.NO_WRAP)
            // X.509 SubjectPublicKeyInfo header for a P-256 key, followed by the raw point
            val encodedPublicKey = byteArrayOf(
                0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2A, 0x86.toByte(), 0x48,
                0xCE.toByte(), 0x3D, 0x02, 0x01, 0x06, 0x08, 0x2A,
                0x86.toByte(), 0x48, 0xCE.toByte(), 0x3D, 0x03, 0x01,
                0x07, 0x03, 0x42, 0x00
            ) + publicKeyBytes
            // Input length is not checked here; generatePublic rejects a bad spec with
            // InvalidKeySpecException.
            val keySpec = X509EncodedKeySpec(encodedPublicKey)
            val keyFactory = KeyFactory.getInstance("EC")
            return keyFactory.generatePublic(keySpec) as ECPublicKey
        }
    }
}
