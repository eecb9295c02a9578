package tech.galrotix.routex.models

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmStatic

/**
 * The internal constructor keeps outside code from creating an Account, and this annotation keeps
 * copy() internal too. Every field defaults to null, so deserialized input may omit any key.
 */
@ConsistentCopyVisibility
@Serializable
data class Account internal constructor(
    val iban: String? = null,
    val number: String? = null,
    val bic: String? = null,
    val bankCode: String? = null,
    val currency: String? = null,
    val name: String? = null,
    val displayName: String? = null,
    val ownerName: String? = null,
    val productName: String? = null,
    val status: AccountStatus? = null,
    val type: AccountType? = null,
) {
    companion object {
        /**
         * Creates a filter that matches accounts supporting the given service
         * @param service The service to check for support
         * @return An AccountFilter for Supports(service)
         */
        @JvmStatic
        fun supports(service: SupportedService): AccountFilter = AccountFilter.Supports(service)
    }

}
