/*
 * Builds the JSON body of a search request. It maps the arguments onto SearchEnvelope, turning
 * empty or false values into nulls, and serializes the result with the shared routexJson
 * configuration.
 */
@file:JvmName("SearchEnvelopeKt")

package tech.galrotix.routex.settlement.internal

import tech.galrotix.routex.models.ConnectionDetails
import tech.galrotix.routex.models.InternalRoutexApi
import tech.galrotix.routex.models.SearchFilter
import tech.galrotix.routex.models.routexJson

/**
 * Encode the body of a search request as JSON bytes. Empty lists and a
 * `false` IBAN detection flag are sent as `null`.
 */
@InternalRoutexApi
fun encodeSearchRequestBody(
    filters: List<SearchFilter>,
    ibanDetection: Boolean,
    limit: UInt?,
    details: List<ConnectionDetails>,
): ByteArray {
    // takeIf yields null when its test fails, so an empty list or ibanDetection = false becomes
    // null, while true and non-empty lists pass through unchanged.
    val envelope =
        SearchEnvelope(
            filters = filters.takeIf { it.isNotEmpty() },
            ibanDetection = ibanDetection.takeIf { it },
            limit = limit?.toInt(),
            details = details.takeIf { it.isNotEmpty() },
        )
    // The JSON string from the explicit serializer is converted to UTF-8 bytes.
    return routexJson.encodeToString(SearchEnvelope.serializer(), envelope).encodeToByteArray()
}
