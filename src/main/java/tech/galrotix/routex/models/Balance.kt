package tech.galrotix.routex.models

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.serialization.Serializable

/**
 * Represents the balance for a particular account
 */
@Serializable
data class Balance(
    @Serializable(with = DecimalSerializer::class)
    val amount: BigDecimal,
    val currency: String,
    val balanceType: BalanceType,
    val creditLimitIncluded: Boolean? = null,
)
