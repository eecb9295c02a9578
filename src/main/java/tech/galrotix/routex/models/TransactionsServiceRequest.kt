/*
 * Bundles credentials, an optional session and a recurring-consents flag for serialization, with
 * the session encoded through SessionSerializer.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * When these values are not passed, session defaults to null and recurringConsents to false.
 */
@Serializable
internal data class TransactionsServiceRequest(
    val credentials: Credentials,
    @Serializable(with = SessionSerializer::class)
    val session: Session? = null,
    val recurringConsents: Boolean = false,
)
