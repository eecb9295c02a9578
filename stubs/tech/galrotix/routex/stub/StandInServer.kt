/*
 * STAND-IN, not the real server: a small Routex server for the tests and the README's start
 * command, on the JDK's HTTP server. It speaks the wire protocol the client expects: key
 * settlement with an attestation of its own (StandInAttestation), sealed requests checked against
 * the ticket they were settled for, sealed answers with a sealed trace id, and traces. The
 * banking answers come from StandInBank. Start it alone with `main(port)`.
 */
package tech.galrotix.routex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.HexFormat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import tech.galrotix.routex.settlement.ChaChaBox
import tech.galrotix.routex.settlement.ChaChaBoxKeys
import tech.galrotix.routex.settlement.ChaChaBoxPublicKey

/** An answer of the stand-in: status and JSON (or text) body, and a line for the trace. */
internal class Answer(val status: Int, val body: String, val trace: String)

/** Thrown where a request is refused; [body] is a one-key error object such as `{"TicketError":…}`. */
internal class Refusal(val status: Int, val body: JsonObject) : Exception(body.toString())

internal fun refusal(status: Int, variant: String, payload: JsonObject = JsonObject(emptyMap())) =
    Refusal(status, buildJsonObject { put(variant, payload) })

/** A ticket as the stand-in read it from the sealed ticket header. */
internal class TicketClaims(val id: String, val service: String, val data: JsonObject)

class StandInServer private constructor(private val http: HttpServer) : AutoCloseable {
    private class Session(val ticketId: String, val serverKeys: ChaChaBoxKeys.V1, val clientKey: ChaChaBoxPublicKey)

    private val attestation = StandInAttestation()
    private val random = SecureRandom()
    private val jwtKey = ByteArray(32).also(random::nextBytes)
    private val sessions = ConcurrentHashMap<String, Session>()
    private val traces = ConcurrentHashMap<String, String>()

    val url: String = "http://127.0.0.1:${http.address.port}"
    private val bank = StandInBank(url, ::signJwt)

    val arkPem: String get() = attestation.arkPem
    val askPem: String get() = attestation.askPem
    val systemVersionKeyId: String get() = attestation.systemVersionKeyId

    /** The system-version verifying keys a client needs for this stand-in. */
    val signingKeys: Map<String, ByteArray> get() = mapOf(attestation.systemVersionKeyId to attestation.systemVersionPublicKey)

    /** Ids of the stand-in's connections, by display name. */
    val connections: Map<String, String> get() = bank.connectionIds()

    /** Issues a ticket for [service] (e.g. "Accounts"), as an operator's backend would. */
    fun ticket(service: String, id: String = UUID.randomUUID().toString(), extra: JsonObject = JsonObject(emptyMap())): String =
        signJwt(buildJsonObject {
            put("data", JsonObject(extra + obj("service" to service, "id" to id)))
            put("exp", System.currentTimeMillis() / 1000 + 3600)
        })

    override fun close() = http.stop(0)

    private fun handle(exchange: HttpExchange) = exchange.use {
        val path = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.joinToString("/")
        val body = exchange.requestBody.readBytes()
        if (path == "key-settlement" && exchange.requestMethod == "POST") return settle(exchange, body)
        val session = exchange.requestHeaders.getFirst("yaxi-session-id")?.let { sessions[it] }
            ?: return reply(exchange, 401, obj("Unauthorized" to obj("userMessage" to "unknown session")).toString().encodeToByteArray())
        val answer = try {
            val ticket = readTicket(exchange, session)
            val request = if (body.isEmpty()) null else ChaChaBox.unseal(session.serverKeys, body).decodeToString()
            route(exchange, path, ticket, request, session)
        } catch (e: Refusal) {
            Answer(e.status, e.body.toString(), "refused: ${e.body}")
        } catch (e: Exception) {
            Answer(400, obj("UnexpectedValue" to obj("error" to (e.message ?: e.toString()))).toString(), "bad request: $e")
        }
        val traceId = ByteArray(16).also(random::nextBytes)
        traces[HexFormat.of().formatHex(traceId)] = "${exchange.requestMethod} /$path -> ${answer.status}: ${answer.trace}"
        exchange.responseHeaders.add("yaxi-trace-id", Base64.getEncoder().encodeToString(ChaChaBox.seal(session.clientKey, traceId)))
        reply(exchange, answer.status, ChaChaBox.seal(session.clientKey, answer.body.encodeToByteArray()))
    }

    private fun settle(exchange: HttpExchange, body: ByteArray) {
        val clientKey = try {
            ChaChaBoxPublicKey.V1(Base64.getDecoder().decode(json.parseToJsonElement(body.decodeToString()).jsonObject.getValue("publicKey").jsonPrimitive.content))
        } catch (e: Exception) {
            return reply(exchange, 400, obj("UnexpectedValue" to obj("error" to "bad settlement request: ${e.message}")).toString().encodeToByteArray())
        }
        val ticketId = exchange.requestHeaders.getFirst("yaxi-ticket-id")
            ?: return reply(exchange, 400, obj("TicketError" to obj("error" to "no ticket id", "code" to "Missing")).toString().encodeToByteArray())
        val serverKeys = ChaChaBox.generateKeys() as ChaChaBoxKeys.V1
        val sessionId = UUID.randomUUID().toString()
        sessions[sessionId] = Session(ticketId, serverKeys, clientKey)
        val payload = obj("publicKey" to Base64.getEncoder().encodeToString(serverKeys.x25519Public), "sessionId" to sessionId)
        val box = ChaChaBox.seal(clientKey, payload.toString().encodeToByteArray())
        reply(exchange, 200, attestation.settlementResponse(box).toString().encodeToByteArray())
    }

    /** Reads the sealed ticket header and checks it against the ticket-id header and the session. */
    private fun readTicket(exchange: HttpExchange, session: Session): TicketClaims {
        fun ticketError(code: String, error: String) = refusal(401, "TicketError", obj("error" to error, "code" to code))
        val sealed = exchange.requestHeaders.getFirst("yaxi-ticket") ?: throw ticketError("Missing", "no ticket")
        val claims = try {
            val jwt = ChaChaBox.unseal(session.serverKeys, Base64.getDecoder().decode(sealed)).decodeToString()
            val payload = json.parseToJsonElement(Base64.getUrlDecoder().decode(jwt.split('.')[1]).decodeToString()).jsonObject
            val data = payload.getValue("data").jsonObject
            TicketClaims(data.getValue("id").jsonPrimitive.content, data.getValue("service").jsonPrimitive.content, data)
        } catch (e: Exception) {
            throw ticketError("Invalid", "ticket cannot be read: ${e.message}")
        }
        if (claims.id != exchange.requestHeaders.getFirst("yaxi-ticket-id") || claims.id != session.ticketId) {
            throw ticketError("Mismatch", "ticket ${claims.id} does not belong to this session")
        }
        return claims
    }

    private fun route(exchange: HttpExchange, path: String, ticket: TicketClaims, request: String?, session: Session): Answer {
        val parts = path.split('/')
        val redirectUri = exchange.requestHeaders.getFirst("yaxi-redirect-uri")
        return when {
            parts.size == 2 && parts[0] == "info" -> bank.info(parts[1])
            path == "search" -> bank.search(json.parseToJsonElement(request ?: "{}").jsonObject)
            path == "redirects" -> bank.registerRedirect(json.parseToJsonElement(request ?: "{}").jsonObject)
            parts.size == 2 && parts[0] == "traces" -> {
                val traceId = ChaChaBox.unseal(session.serverKeys, Base64.getUrlDecoder().decode(parts[1]))
                val text = traces[HexFormat.of().formatHex(traceId)] ?: throw Refusal(404, JsonObject(emptyMap()))
                Answer(200, text, "trace of ${traceId.size} bytes")
            }
            parts.size == 2 && parts[1] in setOf("service", "response", "confirmation") -> {
                val service = SERVICES[parts[0]] ?: throw Refusal(404, JsonObject(emptyMap()))
                if (ticket.service != service) {
                    throw refusal(401, "TicketError", obj("error" to "ticket is for ${ticket.service}, not $service", "code" to "Mismatch"))
                }
                bank.service(parts[0], parts[1], ticket, json.parseToJsonElement(request ?: "{}").jsonObject, redirectUri)
            }
            else -> throw Refusal(404, JsonObject(emptyMap()))
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    /** An HS256 JWT over [claims], as the server signs its results and tickets. */
    private fun signJwt(claims: JsonObject): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val signingInput = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".encodeToByteArray()) + "." +
            encoder.encodeToString(claims.toString().encodeToByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(jwtKey, "HmacSHA256")) }
        return signingInput + "." + encoder.encodeToString(mac.doFinal(signingInput.encodeToByteArray()))
    }

    companion object {
        /** Path prefix of each service -> the ticket service it needs. */
        internal val SERVICES = mapOf(
            "accounts" to "Accounts",
            "balances" to "Balances",
            "transactions" to "Transactions",
            "collect-payment" to "CollectPayment",
            "transfer" to "Transfer",
        )

        internal val json = Json

        /** Starts the stand-in on 127.0.0.1:[port] (0 picks a free port). */
        fun start(port: Int = 0): StandInServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            val server = StandInServer(http)
            http.createContext("/") { exchange ->
                try {
                    server.handle(exchange)
                } catch (e: Exception) {
                    System.err.println("stand-in: ${e.message}")
                }
            }
            http.start()
            return server
        }
    }
}

/** `{"key": value, …}` from strings, booleans, numbers and JSON elements. */
internal fun obj(vararg entries: Pair<String, Any?>): JsonObject = JsonObject(
    entries.filter { it.second != null }.associate { (key, value) ->
        key to when (value) {
            is JsonElement -> value
            is String -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is List<*> -> JsonArray(value.map { it as? JsonElement ?: JsonPrimitive(it as String) })
            else -> error("no JSON form for $value")
        }
    },
)

/**
 * Starts the stand-in alone: `main(port)`. Prints its URL and writes its ARK and ASK PEM and its
 * system-version key (id, then public key, base64) under target/stand-in/.
 */
fun main(args: Array<String>) {
    val server = StandInServer.start(args.firstOrNull()?.toInt() ?: 8080)
    val dir = File("target/stand-in").apply { mkdirs() }
    File(dir, "ark.pem").writeText(server.arkPem)
    File(dir, "ask.pem").writeText(server.askPem)
    File(dir, "system-version-key.txt").writeText(
        server.systemVersionKeyId + "\n" + Base64.getEncoder().encodeToString(server.signingKeys.values.single()) + "\n",
    )
    println("Routex stand-in listening on ${server.url}")
    server.connections.forEach { (name, id) -> println("  connection $id  $name") }
    println("ARK/ASK PEM and system-version key written to ${dir.absolutePath}")
    Thread.currentThread().join()
}
