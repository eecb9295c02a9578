/*
 * A caller of the library: asks a Routex server for alice's accounts and prints the outcome.
 * Usage: AccountsExample <server URL> [connection id] [ticket]
 * Without a ticket it makes an unsigned demo ticket for the Accounts service; a real caller gets
 * its tickets from its operator's backend.
 */
package tech.galrotix.routex.example

import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import tech.galrotix.routex.client.RoutexClient
import tech.galrotix.routex.models.AccountField
import tech.galrotix.routex.models.ConnectionId
import tech.galrotix.routex.models.Credentials
import tech.galrotix.routex.models.Response
import tech.galrotix.routex.models.RoutexError
import tech.galrotix.routex.models.Ticket
import tech.galrotix.routex.settlement.KeySettlementError

fun main(args: Array<String>) = runBlocking {
    val url = args.getOrElse(0) { "http://127.0.0.1:8080" }
    val connection = ConnectionId(args.getOrElse(1) { "connection-5c1b3a9e-2f4d-4e8a-9b6c-0d1e2f3a4b01" })
    val ticket = Ticket.Accounts(args.getOrElse(2) { demoTicket() })
    val client = RoutexClient(url)
    try {
        val response = client.accounts(ticket, Credentials(connection, "alice", "secret"), listOf(AccountField.Iban, AccountField.Name))
        when (response) {
            is Response.Result -> response.productData.data.forEach { println("${it.iban}  ${it.name}") }
            else -> println("The server asks for more: $response")
        }
    } catch (e: KeySettlementError) {
        println("Refused the server: ${e.message}")
    } catch (e: RoutexError) {
        println("The server answered an error: ${e::class.simpleName} ${e.message ?: ""}")
    }
}

private fun demoTicket(): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val claims = """{"data":{"service":"Accounts","id":"${UUID.randomUUID()}"}}"""
    return encoder.encodeToString("""{"alg":"none"}""".encodeToByteArray()) + "." + encoder.encodeToString(claims.encodeToByteArray()) + "."
}
