/*
 * Defines the errors thrown during settlement, one subclass per failing stage, all unchecked
 * RuntimeExceptions. Subtypes that wrap a lower-level failure take a cause, while the two
 * comparison failures carry only a fixed default message.
 */
package tech.galrotix.routex.settlement

public sealed class KeySettlementError(message: String, cause: Throwable? = null) : RuntimeException(message, cause) {
    public class MalformedResponse(message: String, cause: Throwable? = null) : KeySettlementError(message, cause)
    public class AttestationVerificationFailed(message: String, cause: Throwable? = null) :
        KeySettlementError(message, cause)
    public class ChachaBoxBindingMismatch(message: String = "sha256(chachaBox) does not match report_data[0..32)") :
        KeySettlementError(message)
    public class MeasurementMismatch(
        message: String = "system-version launch measurement does not match attestation report measurement",
    ) : KeySettlementError(message)
    public class SystemVersionInvalid(message: String, cause: Throwable? = null) : KeySettlementError(message, cause)
    public class ChachaBoxDecryptFailed(message: String, cause: Throwable? = null) : KeySettlementError(message, cause)
    public class InvalidSealedPayload(message: String, cause: Throwable? = null) : KeySettlementError(message, cause)
    /**
     * KeySettlement.verify never throws this; its message tells callers to call settle() before
     * sealing payloads.
     */
    public class NotReady : KeySettlementError("Settlement has not completed yet; call settle() before sealing payloads")
}
