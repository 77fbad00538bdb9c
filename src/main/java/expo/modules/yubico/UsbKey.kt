/*
 * Record pairing a key's serial number with its public key string, both empty by default.
 */
package expo.modules.yubico

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class UsbKey : Record {
    @Field
    var serialNumber: String = ""

    @Field
    var publicKey: String = ""
}
