/*
 * Serializable input for collecting a payment. Credentials are required. Session and debtor
 * account default to null, and recurring consents default to false. Session and account use their
 * own serializers.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable
data class CollectPaymentServiceRequest(
    val credentials: Credentials,
    @Serializable(with = SessionSerializer::class)
    val session: Session? = null,
    val recurringConsents: Boolean = false,
    @Serializable(with = DebtorAccountReferenceSerializer::class)
    val account: DebtorAccountReference? = null
)
