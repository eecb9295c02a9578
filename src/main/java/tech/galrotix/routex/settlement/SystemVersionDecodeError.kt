package tech.galrotix.routex.settlement

public sealed class SystemVersionDecodeError(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause) {

    public class MalformedInput(message: String, cause: Throwable? = null) :
        SystemVersionDecodeError(message, cause)

    /** The entry's `keyId` is not present in the verifying-key set supplied to [SystemVersion.verify]. */
    public class UnknownKeyId(public val keyId: String) :
        SystemVersionDecodeError("unknown system-version signing key id: $keyId")

    /** Ed25519 verify returned `false`, or the underlying verify call threw. */
    public class InvalidSignature(
        message: String = "system-version signature is invalid",
        cause: Throwable? = null,
    ) : SystemVersionDecodeError(message, cause)
}
