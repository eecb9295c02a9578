package tech.galrotix.routex.models

import kotlinx.serialization.Serializable

@Serializable
public data class Credentials
    /**
     * Generates Java overloads so Java callers can omit trailing fields; only connectionId is
     * required, others default to null.
     */
    @JvmOverloads
    constructor(
        /**
         * The id of the bank.
         */
        @Serializable(ConnectionIdSerializer::class)
        public val connectionId: ConnectionId,
        /**
         * User identification: end-user ID, account number, customer ID, debit cart number, user name, etc.
         */
        public val userId: String? = null,
        /**
         * For password, default blocking code, fingerprint or private key.
         */
        public val password: String? = null,
        @Serializable(ConnectionDataSerializer::class)
        public val connectionData: ConnectionData? = null,
    )
