/*
 * Record wrapping an array of UsbKey records, starting as an empty array.
 */
package expo.modules.yubico

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class UsbKeyList : Record {
    @Field
    var list: Array<UsbKey> = arrayOf()
}
