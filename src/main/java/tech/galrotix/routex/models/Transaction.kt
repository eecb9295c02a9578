package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * One entry of an account's transactions. Status and amount are required; every other field has
 * a default, so absent keys become null, false or empty lists. A batch booking carries its single
 * transactions in [batch].
 */
@ConsistentCopyVisibility
@Serializable
data class Transaction internal constructor(
    val status: TransactionStatus,
    val amount: Amount,
    val bookingDate: IsoDateTimeOrDate? = null,
    val valueDate: IsoDateTimeOrDate? = null,
    val accountServicerReference: String? = null,
    val paymentId: String? = null,
    val transactionId: String? = null,
    val endToEndId: String? = null,
    val mandateId: String? = null,
    val creditorId: String? = null,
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
    val batch: BatchData? = null,
)
