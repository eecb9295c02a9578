package tech.galrotix.routex.settlement

/** Outcome of a settlement: server public key, session id and system version. */
data class SettleResult(
    val serverPublicKey: ChaChaBoxPublicKey,
    val sessionId: String,
    val systemVersion: SystemVersionEntry,
)
