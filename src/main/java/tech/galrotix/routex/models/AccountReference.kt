/*
 * Account reference with a required IBAN and an optional currency, encoded through
 * AccountReferenceSerializer.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable(with = AccountReferenceSerializer::class)
public data class AccountReference(
    public val iban: String,
    override val currency: String? = null,
) : DebtorAccountReference
