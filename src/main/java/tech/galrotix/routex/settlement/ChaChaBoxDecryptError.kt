package tech.galrotix.routex.settlement

/** A sealed box could not be opened: too short, a bad ephemeral key, or a failed AEAD check. */
public class ChaChaBoxDecryptError(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
