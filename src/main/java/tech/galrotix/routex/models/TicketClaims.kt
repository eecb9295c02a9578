/*
 * Holds the two payload strings read from a ticket: the service name and the still-unparsed id.
 */
package tech.galrotix.routex.models

internal data class TicketClaims(
    val service: String,
    val id: String,
)
