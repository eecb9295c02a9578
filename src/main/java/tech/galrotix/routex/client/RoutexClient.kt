/*
 * Sends typed service calls to a Routex backend and decodes the replies. Each primary service call
 * takes the same route: a prepare* helper builds the request model, encodeRequestBody turns it
 * into bytes, core.request sends those bytes under a service path with the ticket, and
 * readResponse decodes the reply into Response<T>. Follow-up calls for input and confirmation
 * build small JSON bodies by hand and send them to "<service>/response" or
 * "<service>/confirmation", then share the same decode step. Any shared state (trace id, redirect
 * URI, system versions, payload sealing) is reached only through RoutexClientCore; this class
 * keeps no fields of its own beyond it.
 */
package tech.galrotix.routex.client

import io.ktor.http.Url
import kotlin.io.encoding.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tech.galrotix.routex.client.internal.prepareAccounts
import tech.galrotix.routex.client.internal.prepareBalances
import tech.galrotix.routex.client.internal.prepareCollectPayment
import tech.galrotix.routex.client.internal.prepareTransactions
import tech.galrotix.routex.client.internal.prepareTransfer
import tech.galrotix.routex.models.AccountField
import tech.galrotix.routex.models.AccountFilter
import tech.galrotix.routex.models.AccountReference
import tech.galrotix.routex.models.AccountsResult
import tech.galrotix.routex.models.AccountsServiceRequest
import tech.galrotix.routex.models.BalancesResult
import tech.galrotix.routex.models.BalancesServiceRequest
import tech.galrotix.routex.models.CollectPaymentResult
import tech.galrotix.routex.models.CollectPaymentServiceRequest
import tech.galrotix.routex.models.ConfirmationContext
import tech.galrotix.routex.models.ConnectionDetails
import tech.galrotix.routex.models.ConnectionId
import tech.galrotix.routex.models.ConnectionInfo
import tech.galrotix.routex.models.Credentials
import tech.galrotix.routex.models.DebtorAccountReference
import tech.galrotix.routex.models.InputContext
import tech.galrotix.routex.models.InternalRoutexApi
import tech.galrotix.routex.models.IsoDateTimeOrDate
import tech.galrotix.routex.models.PaymentProduct
import tech.galrotix.routex.models.Response
import tech.galrotix.routex.models.RoutexError
import tech.galrotix.routex.models.SearchFilter
import tech.galrotix.routex.models.Session
import tech.galrotix.routex.models.Ticket
import tech.galrotix.routex.models.TraceId
import tech.galrotix.routex.models.TransactionsResult
import tech.galrotix.routex.models.TransactionsServiceRequest
import tech.galrotix.routex.models.TransferDetails
import tech.galrotix.routex.models.TransferResult
import tech.galrotix.routex.models.TransferServiceRequest
import tech.galrotix.routex.models.routexJson
import tech.galrotix.routex.settlement.RoutexClientError
import tech.galrotix.routex.settlement.Settlement
import tech.galrotix.routex.settlement.SystemVersionEntry
import tech.galrotix.routex.settlement.internal.RoutexClientCore
import tech.galrotix.routex.settlement.internal.encodeRequestBody
import tech.galrotix.routex.settlement.internal.encodeSearchRequestBody
import tech.galrotix.routex.settlement.internal.readConnectionInfo
import tech.galrotix.routex.settlement.internal.readConnectionInfoList
import tech.galrotix.routex.settlement.internal.readResponse
import tech.galrotix.routex.transport.HttpError
import tech.galrotix.routex.transport.HttpTransport
import tech.galrotix.routex.transport.defaultHttpTransport

/**
 * Typed Routex client with per-service methods that prepare requests
 * and decode responses.
 */
@OptIn(InternalRoutexApi::class)
public class RoutexClient internal constructor(
    internal val core: RoutexClientCore,
) {
    @JvmOverloads
    public constructor(
        baseUrl: Url = DEFAULT_BASE_URL,
        httpTransport: HttpTransport = defaultHttpTransport(),
    ) : this(RoutexClientCore { Settlement(baseUrl, httpTransport) })

    /**
     * Parses the string into a ktor Url and then takes the same path as the Url constructor, so
     * both constructors build the core the same way.
     */
    @JvmOverloads
    public constructor(
        baseUrl: String,
        httpTransport: HttpTransport = defaultHttpTransport(),
    ) : this(Url(baseUrl), httpTransport)

    /**
     * Same as the Url constructor, but the signing keys map is also handed to Settlement; callers
     * must opt in to InternalRoutexApi to use it.
     */
    @InternalRoutexApi
    public constructor(
        baseUrl: Url,
        httpTransport: HttpTransport,
        signingKeys: Map<String, ByteArray>,
    ) : this(RoutexClientCore { Settlement(baseUrl, httpTransport, signingKeys) })

    /** Returns the system version associated with `ticket`, if known. */
    public fun systemVersion(ticket: Ticket): SystemVersionEntry? =
        core.systemVersionFor(ticket.id.toString())

    /** The trace id held by the core, if any. */
    public val traceId: TraceId?
        get() = core.traceId

    /** Sets or clears the redirect URI used by the core. */
    public fun setRedirectUri(uri: String?) {
        core.setRedirectUri(uri)
    }

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun accounts(
        ticket: Ticket.Accounts,
        credentials: Credentials,
        fields: List<AccountField<*>>,
        filter: AccountFilter? = null,
        session: Session? = null,
        recurringConsents: Boolean = false,
    ): Response<AccountsResult> {
        // prepareAccounts takes session and recurringConsents before fields and filter, which is
        // not the order of this method's parameters; the arguments are positional, so keep this
        // order if either signature changes.
        val body = prepareAccounts(credentials, session, recurringConsents, fields, filter)
        val bytes = encodeRequestBody(AccountsServiceRequest.serializer(), body)
        // The body goes to the "accounts/service" path together with the ticket; the reply comes
        // back as raw bytes and is decoded with the accounts result serializer.
        val raw = core.request(ticket, "accounts/service", bytes)
        return decode(raw, AccountsResult.serializer())
    }

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun balances(
        ticket: Ticket.Balances,
        credentials: Credentials,
        accounts: List<AccountReference>,
        session: Session? = null,
        recurringConsents: Boolean = false,
    ): Response<BalancesResult> {
        // Same pipeline as accounts; the list of account references comes last in the prepare
        // call.
        val body = prepareBalances(credentials, session, recurringConsents, accounts)
        val bytes = encodeRequestBody(BalancesServiceRequest.serializer(), body)
        val raw = core.request(ticket, "balances/service", bytes)
        return decode(raw, BalancesResult.serializer())
    }

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun collectPayment(
        ticket: Ticket.CollectPayment,
        credentials: Credentials,
        account: DebtorAccountReference? = null,
        session: Session? = null,
        recurringConsents: Boolean = false,
    ): Response<CollectPaymentResult> {
        // The debtor account may be null and is passed through to prepareCollectPayment unchanged.
        val body = prepareCollectPayment(credentials, session, recurringConsents, account)
        val bytes = encodeRequestBody(CollectPaymentServiceRequest.serializer(), body)
        val raw = core.request(ticket, "collect-payment/service", bytes)
        return decode(raw, CollectPaymentResult.serializer())
    }

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun transactions(
        ticket: Ticket.Transactions,
        credentials: Credentials,
        session: Session? = null,
        recurringConsents: Boolean = false,
    ): Response<TransactionsResult> {
        // Transactions needs no extra service arguments beyond credentials, session and the
        // consent flag.
        val body = prepareTransactions(credentials, session, recurringConsents)
        val bytes = encodeRequestBody(TransactionsServiceRequest.serializer(), body)
        val raw = core.request(ticket, "transactions/service", bytes)
        return decode(raw, TransactionsResult.serializer())
    }

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun transfer(
        ticket: Ticket.Transfer,
        credentials: Credentials,
        product: PaymentProduct,
        details: List<TransferDetails>,
        debtorAccount: AccountReference? = null,
        debtorName: String? = null,
        requestedExecutionDate: IsoDateTimeOrDate? = null,
        session: Session? = null,
        recurringConsents: Boolean = false,
    ): Response<TransferResult> {
        // Arguments are positional and ordered differently from this method's parameters: product,
        // debtor account, debtor name and execution date come before the details list.
        val body = prepareTransfer(
            credentials,
            session,
            recurringConsents,
            product,
            debtorAccount,
            debtorName,
            requestedExecutionDate,
            details,
        )
        val bytes = encodeRequestBody(TransferServiceRequest.serializer(), body)
        val raw = core.request(ticket, "transfer/service", bytes)
        return decode(raw, TransferResult.serializer())
    }

    /**
     * Sends the user's answer to an input request back to the accounts service through respond;
     * the other respond* methods differ only in service path and result serializer.
     */
    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun respondAccounts(
        ticket: Ticket.Accounts,
        context: InputContext,
        response: String,
    ): Response<AccountsResult> = respond("accounts", ticket, context, response, AccountsResult.serializer())

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun respondBalances(
        ticket: Ticket.Balances,
        context: InputContext,
        response: String,
    ): Response<BalancesResult> = respond("balances", ticket, context, response, BalancesResult.serializer())

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun respondTransactions(
        ticket: Ticket.Transactions,
        context: InputContext,
        response: String,
    ): Response<TransactionsResult> =
        respond("transactions", ticket, context, response, TransactionsResult.serializer())

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun respondCollectPayment(
        ticket: Ticket.CollectPayment,
        context: InputContext,
        response: String,
    ): Response<CollectPaymentResult> =
        respond("collect-payment", ticket, context, response, CollectPaymentResult.serializer())

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun respondTransfer(
        ticket: Ticket.Transfer,
        context: InputContext,
        response: String,
    ): Response<TransferResult> = respond("transfer", ticket, context, response, TransferResult.serializer())

    /**
     * Sends a confirmation for a pending accounts request; each confirm* method fixes the path
     * prefix and the matching serializer, so the two cannot get out of step.
     */
    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun confirmAccounts(
        ticket: Ticket.Accounts,
        context: ConfirmationContext,
    ): Response<AccountsResult> = confirm("accounts", ticket, context, AccountsResult.serializer())

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun confirmBalances(
        ticket: Ticket.Balances,
        context: ConfirmationContext,
    ): Response<BalancesResult> = confirm("balances", ticket, context, BalancesResult.serializer())

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun confirmTransactions(
        ticket: Ticket.Transactions,
        context: ConfirmationContext,
    ): Response<TransactionsResult> =
        confirm("transactions", ticket, context, TransactionsResult.serializer())

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun confirmCollectPayment(
        ticket: Ticket.CollectPayment,
        context: ConfirmationContext,
    ): Response<CollectPaymentResult> =
        confirm("collect-payment", ticket, context, CollectPaymentResult.serializer())

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun confirmTransfer(
        ticket: Ticket.Transfer,
        context: ConfirmationContext,
    ): Response<TransferResult> = confirm("transfer", ticket, context, TransferResult.serializer())

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun info(ticket: Ticket, connectionId: ConnectionId): ConnectionInfo {
        // No body is sent; the connection id is put into the path through its string form, and the
        // reply is read as a single ConnectionInfo rather than through decode.
        val raw = core.request(ticket, "info/$connectionId", null)
        return readConnectionInfo(raw)
    }

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun search(
        ticket: Ticket,
        filters: List<SearchFilter>,
        ibanDetection: Boolean = false,
        limit: UInt? = null,
        details: List<ConnectionDetails> = emptyList(),
    ): List<ConnectionInfo> {
        // The search filters, IBAN detection flag, optional limit and detail list are all encoded
        // into one body; the reply is read as a list of connection infos.
        val body = encodeSearchRequestBody(filters, ibanDetection, limit, details)
        val raw = core.request(ticket, "search", body)
        return readConnectionInfoList(raw)
    }

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun trace(ticket: Ticket, traceId: TraceId): String {
        // The trace id bytes are sealed by the core, keyed by the ticket's id string, before they
        // are put into the URL.
        val sealed = core.sealPayload(ticket.id.toString(), traceId.bytes)
        // URL-safe Base64 without padding keeps the token usable as a path segment: for example,
        // one sealed byte encodes to two characters instead of four with "==" padding, and there
        // is no '+' or '/'.
        val encoded = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).encode(sealed)
        val raw = core.request(ticket, "traces/$encoded", null)
        // The trace comes back as text and is decoded from the reply bytes as UTF-8.
        return raw.decodeToString()
    }

    @Throws(RoutexError::class, RoutexClientError::class, HttpError::class)
    public suspend fun registerRedirectUri(
        ticket: Ticket,
        handle: String,
        redirectUriValue: String,
    ): String {
        // The body is the JSON object {"handle": ..., "redirectUri": ...}, built directly rather
        // than through a model class.
        val body = buildJsonObject {
            put("handle", handle)
            put("redirectUri", redirectUriValue)
        }
        val payload = routexJson.encodeToString(JsonObject.serializer(), body).encodeToByteArray()
        val raw = core.request(ticket, "redirects", payload)
        // Text that is not valid JSON makes parseToJsonElement throw its own exception; valid JSON
        // that is not an object ends up in the MalformedResponse below.
        val doc = routexJson.parseToJsonElement(raw.decodeToString()) as? JsonObject
            ?: throw RoutexClientError.MalformedResponse("redirect response missing redirectUrl")
        // A missing key or a non-primitive value throws MalformedResponse with the same message as
        // the non-object case; a primitive value is returned as its content string.
        return (doc["redirectUrl"] as? JsonPrimitive)?.content
            ?: throw RoutexClientError.MalformedResponse("redirect response missing redirectUrl")
    }

    /**
     * Shared body of the respond* methods. The path is built as "<servicePath>/response", so
     * "accounts" becomes "accounts/response". The caller must pair servicePath with the serializer
     * for that service's result.
     */
    private suspend fun <T : Any> respond(
        servicePath: String,
        ticket: Ticket,
        context: InputContext,
        response: String,
        dataSerializer: KSerializer<T>,
    ): Response<T> {
        // The context is serialized with its own serializer and embedded as a JSON element; the
        // user's response is stored as a JSON string, so it is quoted and escaped, not parsed.
        val body = buildJsonObject {
            put("context", routexJson.encodeToJsonElement(InputContext.serializer(), context))
            put("response", response)
        }
        val payload = routexJson.encodeToString(JsonObject.serializer(), body).encodeToByteArray()
        val raw = core.request(ticket, "$servicePath/response", payload)
        return decode(raw, dataSerializer)
    }

    /**
     * Shared body of the confirm* methods: the JSON body carries only the serialized context and
     * is posted to "<servicePath>/confirmation", for example "transfer/confirmation".
     */
    private suspend fun <T : Any> confirm(
        servicePath: String,
        ticket: Ticket,
        context: ConfirmationContext,
        dataSerializer: KSerializer<T>,
    ): Response<T> {
        val body = buildJsonObject {
            put("context", routexJson.encodeToJsonElement(ConfirmationContext.serializer(), context))
        }
        val payload = routexJson.encodeToString(JsonObject.serializer(), body).encodeToByteArray()
        val raw = core.request(ticket, "$servicePath/confirmation", payload)
        return decode(raw, dataSerializer)
    }

    /**
     * Single decode step shared by the five service calls and their respond/confirm follow-ups;
     * info, search, trace and registerRedirectUri read their replies without it.
     */
    private fun <T : Any> decode(bytes: ByteArray, dataSerializer: KSerializer<T>): Response<T> =
        readResponse(bytes, dataSerializer)
}

/**
 * Base URL that the first constructor uses when the caller gives none.
 */
public val DEFAULT_BASE_URL: Url = Url("https://api.openbanking.example")
