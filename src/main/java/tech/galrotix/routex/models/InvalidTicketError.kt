package tech.galrotix.routex.models

/** A ticket string that is not a well-formed ticket for the expected service. */
public class InvalidTicketError(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
