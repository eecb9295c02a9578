package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Der Zahlungsdiensteanbieter (ZDA) unterstützt verschiedene Produkte-Ids. */
@Serializable
enum class PaymentProduct {
    /** 'Überweisung' */
    @SerialName("SepaCreditTransfer")            SEPA_CREDIT_TRANSFER,
    /** 'SEPA-Instant Überweisung' */
    @SerialName("SepaInstantCreditTransfer")     SEPA_INSTANT_CREDIT_TRANSFER,
    /** 'Überweisung' */
    @SerialName("DefaultSepaCreditTransfer")     DEFAULT_SEPA_CREDIT_TRANSFER,
    /** 'Cross Border Überweisung' */
    @SerialName("CrossBorderCreditTransfer")     CROSS_BORDER_CREDIT_TRANSFER,
    /** 'Inlandsüberweisung' */
    @SerialName("DomesticCreditTransfer")        DOMESTIC_CREDIT_TRANSFER,
    /** 'SEPA-Instant Inlandsüberweisung' */
    @SerialName("DomesticInstantCreditTransfer") DOMESTIC_INSTANT_CREDIT_TRANSFER,
}
