/*
 * Account kinds, each serialized under its SerialName, so CALL_MONEY appears in JSON as CallMoney
 * and TIME_DEPOSIT as TimeDeposit.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class AccountType { @SerialName("Current") CURRENT, @SerialName("Card") CARD, @SerialName("Savings") SAVINGS, @SerialName("CallMoney") CALL_MONEY, @SerialName("TimeDeposit") TIME_DEPOSIT, @SerialName("Loan") LOAN, @SerialName("Securities") SECURITIES, @SerialName("Insurance") INSURANCE, @SerialName("Commerce") COMMERCE, @SerialName("Rewards") REWARDS }
