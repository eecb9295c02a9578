package tech.galrotix.routex.settlement.internal

import kotlinx.serialization.Serializable
import tech.galrotix.routex.models.ConnectionDetails
import tech.galrotix.routex.models.SearchFilter

/**
 * Wire shape for the optional body of a search request.
 * Every field defaults to `null`.
 */
@Serializable
internal data class SearchEnvelope(
    val filters: List<SearchFilter>? = null,
    val ibanDetection: Boolean? = null,
    val limit: Int? = null,
    val details: List<ConnectionDetails>? = null,
)
