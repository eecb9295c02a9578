/*
 * Serializable payment-initiation record holding status, debtor name, plain IBAN and encrypted
 * IBAN bytes (the bytes use a custom serializer). equals, hashCode and toString are overridden so
 * the byte array is handled by content.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable
class PaymentInitiation(
    val status: PaymentStatus?       = null,
    val debtorName: String?          = null,
    val debtorIban: String?          = null,
    @Serializable(with = Base64ByteArraySerializer::class)
    val encryptedDebtorIban: ByteArray? = null,
) {
    override fun equals(other: Any?): Boolean {
        // If this encryptedDebtorIban is null, the elvis branch makes it equal only when the
        // other's is also null.
        return other is PaymentInitiation &&
               status              == other.status             &&
               debtorName          == other.debtorName         &&
               debtorIban          == other.debtorIban         &&
               encryptedDebtorIban?.contentEquals(other.encryptedDebtorIban) ?: (other.encryptedDebtorIban == null)
    }

    override fun hashCode(): Int {
        var result = status?.hashCode() ?: 0
        result = 31 * result + (debtorName?.hashCode() ?: 0)
        result = 31 * result + (debtorIban?.hashCode() ?: 0)
        // contentHashCode matches contentEquals in equals, so equal instances hash alike.
        result = 31 * result + (encryptedDebtorIban?.contentHashCode() ?: 0)
        return result
    }

    /**
     * Shows only the byte count, e.g. "<16 bytes>", or null when absent.
     */
    override fun toString(): String =
        "PaymentInitiation(status=$status, debtorName=$debtorName, debtorIban=$debtorIban, " +
        "encryptedDebtorIban=${encryptedDebtorIban?.let { "<${it.size} bytes>" }})"
}
