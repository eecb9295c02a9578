/*
 * Lists who bears payment charges; serialized form uses the four-letter SerialName codes, not the
 * constant names.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ChargeBearer {
    @SerialName("DEBT") BORNE_BY_DEBTOR,
    @SerialName("CRED") BORNE_BY_CREDITOR,
    @SerialName("SHAR") SHARED,
    @SerialName("SLEV") FOLLOWING_SERVICE_LEVEL,
}
