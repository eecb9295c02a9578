/*
 * Turns a raw JWT ticket string into a typed Ticket subclass by reading claims from its payload.
 * parse reads data.service to choose the subclass. Each subclass constructor then decodes the
 * payload again, checks that the service equals its own name and parses data.id as a UUID. Any bad
 * ticket therefore fails while the object is being built, with InvalidTicketError. All decoding
 * goes through parseTicketClaims, and TicketClaims carries the two strings between the helpers.
 */
package tech.galrotix.routex.models

import kotlin.uuid.Uuid
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Typed wrapper for service tickets.
 *
 * [parse] validates the payload format and derives the service
 * plus ticket id from the raw string.
 */
public sealed class Ticket {
    /** The original ticket string. */
    public abstract val raw: String

    /** The identifier extracted from the ticket. */
    public abstract val id: Uuid

    /** Ticket for the Accounts service. */
    public data class Accounts @Throws(InvalidTicketError::class) constructor(override val raw: String) : Ticket() {
        /**
         * Computed once in the constructor, so building Accounts from a ticket whose data.service
         * names another service throws at once; the other subclasses follow the same pattern.
         */
        override val id: Uuid = validateAndExtractId(raw, "Accounts")
    }

    /** Ticket for the Balances service. */
    public data class Balances @Throws(InvalidTicketError::class) constructor(override val raw: String) : Ticket() {
        override val id: Uuid = validateAndExtractId(raw, "Balances")
    }

    /** Ticket for the CollectPayment service. */
    public data class CollectPayment @Throws(InvalidTicketError::class) constructor(override val raw: String) : Ticket() {
        override val id: Uuid = validateAndExtractId(raw, "CollectPayment")
    }

    /** Ticket for the Transactions service. */
    public data class Transactions @Throws(InvalidTicketError::class) constructor(override val raw: String) : Ticket() {
        override val id: Uuid = validateAndExtractId(raw, "Transactions")
    }

    /** Ticket for the Transfer service. */
    public data class Transfer @Throws(InvalidTicketError::class) constructor(override val raw: String) : Ticket() {
        override val id: Uuid = validateAndExtractId(raw, "Transfer")
    }

    public companion object {
        @JvmStatic
        @Throws(InvalidTicketError::class)
        public fun parse(raw: String): Ticket {
            // Names are matched exactly and case-sensitively, so a service of "accounts" falls to
            // the else branch.
            return when (val service = extractService(raw)) {
                "Accounts" -> Accounts(raw)
                "Balances" -> Balances(raw)
                "CollectPayment" -> CollectPayment(raw)
                "Transfer" -> Transfer(raw)
                "Transactions" -> Transactions(raw)
                else -> throw InvalidTicketError("Unknown ticket service: '$service'")
            }
        }
    }
}

private val ticketJson = Json { ignoreUnknownKeys = true }

// Reads the claims from the JWT payload segment; the signature is not checked here.
private fun parseTicketClaims(raw: String): TicketClaims {
    // Only segments 0 and 1 are read; with "h.p.s" the payload is "p" and any later segments are
    // ignored.
    val parts = raw.split(".")
    if (parts.size < 2) {
        throw InvalidTicketError("JWT must contain at least two segments")
    }

    val claimsJson = try {
        // decodeToString replaces malformed UTF-8 instead of throwing, so only bad Base64url
        // reaches the catch.
        base64UrlNoPad.decode(parts[1]).decodeToString()
    } catch (e: IllegalArgumentException) {
        throw InvalidTicketError("JWT payload is not valid base64url: ${e.message}", e)
    }

    // parseToJsonElement reports malformed JSON as SerializationException, and .jsonObject throws
    // IllegalArgumentException for a top-level array or primitive; both become the same error.
    val root = try {
        ticketJson.parseToJsonElement(claimsJson).jsonObject
    } catch (e: SerializationException) {
        throw InvalidTicketError("JWT payload is not a JSON object: ${e.message}", e)
    } catch (e: IllegalArgumentException) {
        throw InvalidTicketError("JWT payload is not a JSON object: ${e.message}", e)
    }
    // A data value that is a string or array, not an object, is reported as missing.
    val data = root["data"] as? JsonObject
        ?: throw InvalidTicketError("JWT payload missing `data` claim")
    // content gives a primitive's text, so a numeric id 42 becomes "42" and is rejected later as
    // not a UUID.
    val id = data["id"]?.jsonPrimitive?.content
        ?: throw InvalidTicketError("JWT payload missing `data.id` claim")
    val service = data["service"]?.jsonPrimitive?.content
        ?: throw InvalidTicketError("JWT payload missing `data.service` claim")

    return TicketClaims(service = service, id = id)
}

/**
 * Lets parse pick a subclass from the service alone; data.id is not checked until the constructor
 * runs.
 */
internal fun extractService(raw: String): String = parseTicketClaims(raw).service

/**
 * expectedService is the subclass's own name, so a ticket with "Transfer" claims passed to
 * Balances fails here.
 */
internal fun validateAndExtractId(raw: String, expectedService: String): Uuid {
    val claims = parseTicketClaims(raw)

    if (claims.service != expectedService) {
        throw InvalidTicketError(
            "Expected ticket for service '$expectedService' but JWT claims service '${claims.service}'",
        )
    }
    return try {
        // A value that does not parse becomes InvalidTicketError, and the message quotes the bad
        // value.
        Uuid.parse(claims.id)
    } catch (e: IllegalArgumentException) {
        throw InvalidTicketError("JWT payload `data.id` claim is not a valid UUID: '${claims.id}'", e)
    }
}
