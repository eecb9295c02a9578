package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * One credit transfer of a transfer request.
 *
 * @property creditorName Name of the creditor.
 * @property creditorAccount The creditor's account.
 * @property creditorBic BIC of the creditor's bank, where the product needs it.
 * @property amount The amount to transfer.
 * @property remittance Unstructured remittance information.
 * @property endToEndId Identifier passed unchanged to the creditor.
 * @property creditorAddress Address of the creditor, for cross-border transfers.
 * @property chargeBearer Who bears the charges.
 */
@Serializable
public data class TransferDetails(
    public val creditorName: String,
    public val creditorAccount: AccountReference,
    public val amount: Amount,
    public val creditorBic: String? = null,
    public val remittance: String? = null,
    public val endToEndId: String? = null,
    public val creditorAddress: CreditorAddress? = null,
    public val chargeBearer: ChargeBearer? = null,
)
