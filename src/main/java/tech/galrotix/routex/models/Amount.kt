package tech.galrotix.routex.models

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.serialization.Serializable

/**
 * Prefer the String constructor when the written number of decimal places must be kept.
 */
@Serializable
data class Amount(
    @Serializable(with = DecimalSerializer::class)
    val amount: BigDecimal,
    val currency: String,
) {
    /**
     * Convenience constructor that parses a decimal string into [BigDecimal]
     * while preserving its scale (e.g. `"12.50"` → scale 2).
     */
    constructor(amount: String, currency: String) : this(amount.parseScaledDecimal(), currency)
}
