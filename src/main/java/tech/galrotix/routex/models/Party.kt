package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * Contact details of the party.
 *
 * @property name Name of the party, i.e. given name, company name of the account holder of the account.
 * @property iban The IBAN (International Bank Account Number).
 * @property bic The BIC (SWIFT code, Bank Identifier Code) of the account holder.
 * @property ultimate  For a transfer to a creditor, this is the end creditor, for incoming funds on the
 * account of a debitor, this is the end debitor.
 */
@Serializable
public data class Party internal constructor(
    public val name: String? = null,
    public val iban: String? = null,
    public val bic: String? = null,
    public val ultimate: String? = null
)
