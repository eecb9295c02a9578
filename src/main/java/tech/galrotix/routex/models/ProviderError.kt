package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * An error returned by the data provider.
 */
@Serializable
@ConsistentCopyVisibility
public data class ProviderError internal constructor(
    val code: ProviderErrorCode? = null,
    val userMessage: String? = null,
) : RoutexError() {
    /**
     * The message is userMessage only; the code is not included in it.
     */
    override val message: String? get() = userMessage
}
