/*
 * Holds the serializable request for a transfer service call: credentials, payment product,
 * transfer details, and optional session, debtor and execution-date data.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * Only credentials, product and details must be supplied. The other fields default to null or
 * false, and session, debtorAccount and requestedExecutionDate use custom serializers.
 */
@Serializable
public data class TransferServiceRequest(
    public val credentials: Credentials,
    @Serializable(with = SessionSerializer::class)
    public val session: Session? = null,
    public val recurringConsents: Boolean = false,
    public val product: PaymentProduct,
    @Serializable(with = AccountReferenceSerializer::class)
    public val debtorAccount: AccountReference? = null,
    public val debtorName: String? = null,
    @Serializable(with = IsoDateTimeOrDateSerializer::class)
    public val requestedExecutionDate: IsoDateTimeOrDate? = null,
    public val details: List<TransferDetails>,
)
