package tech.galrotix.routex.client

import io.ktor.http.Url
import tech.galrotix.routex.models.Credentials
import tech.galrotix.routex.models.InternalRoutexApi
import tech.galrotix.routex.models.Ticket
import tech.galrotix.routex.settlement.Settlement
import tech.galrotix.routex.settlement.VcekRootStore
import tech.galrotix.routex.settlement.internal.RoutexClientCore
import tech.galrotix.routex.stub.StandInServer
import tech.galrotix.routex.transport.HttpTransport
import tech.galrotix.routex.transport.defaultHttpTransport

/**
 * The server stand-in the client tests talk to, and the client they talk through. The client is
 * built as the program builds it (RoutexClient over RoutexClientCore over Settlement, default
 * transport, the stand-in's system-version keys); only each Settlement's private trust anchors
 * are set to the stand-in's roots, so settle() still runs the whole attestation check.
 */
@OptIn(InternalRoutexApi::class)
internal object StandIn {
    val server: StandInServer by lazy { StandInServer.start() }

    fun client(transport: HttpTransport = defaultHttpTransport()): RoutexClient = RoutexClient(
        RoutexClientCore {
            Settlement(Url(server.url), transport, server.signingKeys).also { settlement ->
                Settlement::class.java.getDeclaredField("vcekRoots").apply { isAccessible = true }
                    .set(settlement, VcekRootStore.Pem(server.arkPem, server.askPem))
            }
        },
    )

    fun connection(name: String) = tech.galrotix.routex.models.ConnectionId(server.connections.getValue(name))

    fun alice(bank: String = "Stand-in Bank", password: String? = "secret") = Credentials(connection(bank), "alice", password)

    fun accountsTicket() = Ticket.Accounts(server.ticket("Accounts"))
}
