package tech.galrotix.routex.models

/** The JWT of an [Authenticated] value, or its `data` claim, could not be decoded. */
public class AuthenticatedDecodeError(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
