/*
 * Serializable accounts request in which credentials and fields must be given, while session,
 * filter and recurringConsents default to null or false.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable
data class AccountsServiceRequest(
    val credentials: Credentials,
    val session: Session? = null,
    val recurringConsents: Boolean = false,
    val fields: List<AccountField<*>>,
    val filter: AccountFilter? = null,
)
