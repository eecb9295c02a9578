package tech.galrotix.routex.settlement.internal

import kotlinx.serialization.KSerializer
import tech.galrotix.routex.models.InternalRoutexApi
import tech.galrotix.routex.models.routexJson

/**
 * Encode a request body the way transports transmit it.
 *
 * Uses the family's [routexJson].
 */
@InternalRoutexApi
public fun <T> encodeRequestBody(serializer: KSerializer<T>, value: T): ByteArray =
    routexJson.encodeToString(serializer, value).encodeToByteArray()
