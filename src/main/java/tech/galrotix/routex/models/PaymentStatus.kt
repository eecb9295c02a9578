package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The wire values are the SerialName strings, not the constant names; renaming a constant keeps
 * the format.
 */
@Serializable
enum class PaymentStatus {
    /** Akzeptiert */
    @SerialName("Accepted")          ACCEPTED,
    /** Teilweise akzeptiert */
    @SerialName("PartiallyAccepted") PARTIALLY_ACCEPTED,
    /** Akzeptiert, Zahlungsauftrag hat den Zahler verlassen */
    @SerialName("CompletedDebtor")   COMPLETED_DEBTOR,
    /** Akzeptiert, Zahlungsauftrag wurde dem Zahlungsempfänger gutgeschrieben */
    @SerialName("CompletedCreditor") COMPLETED_CREDITOR,
}
