/*
 * Record of three strings, each empty until genResult fills it.
 */
package expo.modules.yubico

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

open class Result : Record {
    @Field
    var publicKey: String = ""

    @Field
    var secret: String = ""

    @Field
    var serialNumber: String = ""
}
