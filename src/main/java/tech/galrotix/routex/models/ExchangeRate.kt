/*
 * Serializable exchange rate for a source currency, with optional target and unit currencies; the
 * BigDecimal rate is serialized through DecimalSerializer.
 */
package tech.galrotix.routex.models

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
@ConsistentCopyVisibility
data class ExchangeRate internal constructor(
    val sourceCurrency: String,
    val targetCurrency: String? = null,
    val unitCurrency: String? = null,
    @Serializable(with = DecimalSerializer::class) val exchangeRate: BigDecimal
)
