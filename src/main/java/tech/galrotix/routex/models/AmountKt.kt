/*
 * Parses decimal text keeping its written scale: "12.50" has two digits after the dot, so scale 2.
 */
package tech.galrotix.routex.models

import com.ionspin.kotlin.bignum.decimal.BigDecimal

internal fun String.parseScaledDecimal(): BigDecimal {
    val parsed = BigDecimal.parseString(this)
    val dot = indexOf('.')
    return if (dot >= 0) parsed.scale((this.length - dot - 1).toLong()) else parsed
}
