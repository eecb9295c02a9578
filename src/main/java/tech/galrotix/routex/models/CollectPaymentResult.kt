/*
 * Carries a payment initiation with its ticket id and timestamp as a serializable RoutexResult.
 */
package tech.galrotix.routex.models

import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.serialization.Serializable

/**
 * The copy function shares the internal constructor's visibility.
 */
@Serializable
@ConsistentCopyVisibility
data class CollectPaymentResult internal constructor(
    override val data: PaymentInitiation,
    override val ticketId: Uuid,
    override val timestamp: Instant
) : RoutexResult<PaymentInitiation>
