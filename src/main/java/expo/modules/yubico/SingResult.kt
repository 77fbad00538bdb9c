/*
 * Record pairing a signature string with a serial number, both empty by default.
 */
package expo.modules.yubico

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class SingResult : Record {
    @Field
    var signature: String = ""

    @Field
    var serialNumber: String = ""
}
