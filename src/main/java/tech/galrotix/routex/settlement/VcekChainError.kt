/*
 * Sealed set of unchecked exceptions for VCEK chain failures, so a `when` over the subtypes can be
 * exhaustive; every subtype except UnexpectedProduct passes a caller-supplied message and optional
 * cause through.
 */
package tech.galrotix.routex.settlement

public sealed class VcekChainError(message: String, cause: Throwable? = null) : RuntimeException(message, cause) {
    public class MissingRoot(message: String, cause: Throwable? = null) : VcekChainError(message, cause)
    public class MalformedPem(message: String, cause: Throwable? = null) : VcekChainError(message, cause)
    public class ChainBroken(message: String, cause: Throwable? = null) : VcekChainError(message, cause)
    public class InvalidExtensionValue(message: String, cause: Throwable? = null) : VcekChainError(message, cause)
    /**
     * Builds its message from productName and keeps the name as a field for callers.
     */
    public class UnexpectedProduct(public val productName: String) :
        VcekChainError("unexpected VCEK product name: $productName")
}
