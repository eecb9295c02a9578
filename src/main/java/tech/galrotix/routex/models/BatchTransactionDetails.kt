/*
 * Serializable record for one transaction within a batch; every property falls back to null, false
 * or an empty list when absent from decoded input, and each bank transaction code goes through
 * BankTransactionCodeSerializer.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * Together with the internal constructor, this keeps copy() internal, so other modules can read
 * instances but cannot build or copy them.
 */
@ConsistentCopyVisibility
@Serializable
data class BatchTransactionDetails internal constructor(
    val accountServicerReference: String? = null,
    val paymentId: String? = null,
    val transactionId: String? = null,
    val endToEndId: String? = null,
    val mandateId: String? = null,
    val creditorId: String? = null,
    val amount: Amount? = null,
    val reversal: Boolean = false,
    val originalAmount: Amount? = null,
    val exchanges: List<ExchangeRate> = emptyList(),
    val fees: List<Fee> = emptyList(),
    val creditor: Party? = null,
    val debtor: Party? = null,
    val remittanceInformation: List<String> = emptyList(),
    val purposeCode: String? = null,
    val bankTransactionCodes: List<@Serializable(BankTransactionCodeSerializer::class) BankTransactionCode> = emptyList(),
    val additionalInformation: String? = null,
)
