package tech.galrotix.routex.models

sealed class Response<T> {
    class Result<T>(
        val authenticated: Authenticated<T>,
        val session: Session? = null,
        val connectionData: ConnectionData? = null
    ) : Response<T>() {

        // Results are compared by their JWT rather than the decoded data.
        override fun equals(other: Any?): Boolean {
            // The type argument is erased at runtime, so only these fields decide equality.
            return other is Result<*>
                    && authenticated.jwt == other.authenticated.jwt
                    && session == other.session
                    && connectionData == other.connectionData
        }

        override fun hashCode(): Int {
            // Hashes the same fields that equals compares, so equal Results share a hash code.
            var result = authenticated.jwt.hashCode()
            result = 31 * result + (session?.hashCode() ?: 0)
            result = 31 * result + (connectionData?.hashCode() ?: 0)
            return result
        }

        // Only the JWT length is shown so the token never ends up in logs.
        override fun toString(): String {
            return "Response.Result(jwt=<${authenticated.jwt.length} chars>, session=$session, connectionData=$connectionData)"
        }
    }

    /**
     * Fully qualified because these nested classes shadow the model types of the same names.
     */
    data class Dialog<T>(val dialog: tech.galrotix.routex.models.Dialog) : Response<T>()
    data class Redirect<T>(val redirect: tech.galrotix.routex.models.Redirect) : Response<T>()
    data class RedirectHandle<T>(val redirectHandle: tech.galrotix.routex.models.RedirectHandle) : Response<T>()
}
