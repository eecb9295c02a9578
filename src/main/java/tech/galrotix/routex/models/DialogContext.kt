/*
 * Lists the contexts a Dialog can have; each constant is serialized as its SerialName string, not
 * its Kotlin constant name.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class DialogContext {
  @SerialName("Sca")
  SCA,
  @SerialName("Accounts")
  ACCOUNTS,
  @SerialName("Redirect")
  REDIRECT,
  @SerialName("PaymentStatus")
  PAYMENT_STATUS,
  @SerialName("VopConfirmation")
  VOP_CONFIRMATION,
  @SerialName("VopCheck")
  VOP_CHECK
}
