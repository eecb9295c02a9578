package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

/**
 * Only credentials and accounts are required; omitted session stays null and recurring consents
 * default to off.
 */
@Serializable
/**
 * Request model for querying account balances.
 *
 * @property credentials Credentials used for the request.
 * @property session Optional execution session.
 * @property recurringConsents Whether recurring consents should be created.
 * @property accounts Account set to query balances for.
 */
data class BalancesServiceRequest(
    val credentials: Credentials,
    val session: Session? = null,
    val recurringConsents: Boolean = false,
    val accounts: List<AccountReference>,
)
