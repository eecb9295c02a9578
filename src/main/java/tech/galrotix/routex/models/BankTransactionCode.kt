/*
 * Models a bank transaction code as one of five closed variants, each holding its scheme's fields;
 * the sealed parent is serialized through BankTransactionCodeSerializer.
 */
package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable(with = BankTransactionCodeSerializer::class)
public sealed class BankTransactionCode {

    @Serializable
    public data class Iso internal constructor(
        val domain: String,
        val family: String,
        val subFamily: String,
    ) : BankTransactionCode()

    public data class Swift internal constructor(
        val value: String,
    ) : BankTransactionCode()

    public data class Bai internal constructor(
        val value: String,
    ) : BankTransactionCode()

    @Serializable
    public data class National internal constructor(
        val code: String,
        val country: String,
    ) : BankTransactionCode()

    @Serializable
    public data class Other internal constructor(
        val code: String,
        val issuer: String? = null,
    ) : BankTransactionCode()
}
