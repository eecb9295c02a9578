package tech.galrotix.routex.models

/**
 * A value with a JWT attached. [decodeUnverified] decodes the value without verifying the JWT.
 */
class Authenticated<out T>(
    private val rawJwt: String,
    private val parser: (String) -> T,
) {

    val jwt: String get() = rawJwt

    /**
     * Runs the parser on every call and never checks the JWT signature.
     */
    @Throws(AuthenticatedDecodeError::class)
    fun decodeUnverified(): T = parser(rawJwt)

}
