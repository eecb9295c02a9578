/*
 * Identifies an account, where Iban is the only variant and holds its value as a String.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable(with = AccountIdentifierSerializer::class)
sealed class AccountIdentifier {
    data class Iban(val value: String) : AccountIdentifier()
}
