/*
 * STAND-IN, not the real server: the small in-memory bank behind the Routex server stand-in. A few
 * connections, and per connection and user a few accounts with balances and transactions. Every
 * answer is computed from the request and this state: accounts honour fields and filter, balances
 * list unknown accounts as missing, transfers and collected payments move money, and the dialogs
 * (password field, approval, account selection, redirect) carry their flow state sealed in their
 * context, so an answer to a dialog continues the request it belongs to.
 */
package tech.galrotix.routex.stub

import java.math.BigDecimal
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import tech.galrotix.routex.settlement.ChaChaBox

internal class StandInBank(private val baseUrl: String, private val signJwt: (JsonObject) -> String) {
    private enum class Mode { PLAIN, APPROVAL, REDIRECT }

    private class Connection(
        val id: String, val name: String, val country: String, val bic: String, val bankCode: String, val mode: Mode,
    )

    private class Account(
        val connection: Connection, val user: String, val iban: String, val number: String, val name: String,
        val type: String, val productName: String, var balance: BigDecimal, val creditLimit: BigDecimal,
    ) {
        val currency = "EUR"
        val status = "Available"
        val ownerName = user.replaceFirstChar { it.uppercase() } + " Example"
        val transactions = mutableListOf<JsonObject>()
    }

    private val connections = listOf(
        Connection("5c1b3a9e-2f4d-4e8a-9b6c-0d1e2f3a4b01", "Stand-in Bank", "DE", "STNDDEFFXXX", "10010010", Mode.PLAIN),
        Connection("5c1b3a9e-2f4d-4e8a-9b6c-0d1e2f3a4b02", "Approval Bank", "DE", "APPRDEMMXXX", "20020020", Mode.APPROVAL),
        Connection("5c1b3a9e-2f4d-4e8a-9b6c-0d1e2f3a4b03", "Redirect Bank", "AT", "RDCTATWWXXX", "30030", Mode.REDIRECT),
    )
    private val passwords = mapOf("alice" to "secret", "bob" to "hunter2")
    private val accounts = mutableListOf<Account>()

    /** Seals contexts, sessions and encrypted IBANs, which only this bank can open again. */
    private val vault = ChaChaBox.generateKeys()
    private val random = SecureRandom()
    private val redirectHandles = mutableSetOf<String>()

    init {
        val today = LocalDate.now()
        for ((c, connection) in connections.withIndex()) {
            for ((u, user) in passwords.keys.withIndex()) {
                val owned = listOf(listOf("Girokonto", "Current", "Giro Classic", "1500.00", "500.00")) +
                    if (user == "alice") listOf(listOf("Tagesgeld", "Savings", "Tagesgeld Plus", "5000.00", "0.00")) else emptyList()
                for ((a, account) in owned.withIndex()) {
                    val (name, type, productName, balance, creditLimit) = account
                    val number = "%0${if (connection.country == "AT") 11 else 10}d".format(1_000_000L * (c + 1) + 1000L * (u + 1) + a + 1)
                    val iban = iban(connection.country, connection.bankCode + number)
                    accounts += Account(connection, user, iban, number, name, type, productName, BigDecimal(balance), BigDecimal(creditLimit)).apply {
                        transactions += booking(BigDecimal("2400.00"), today.minusDays(10), "Salary", debtor = obj("name" to "Employer GmbH"))
                        transactions += booking(BigDecimal("-42.90"), today.minusDays(3), "Card payment Grocery", creditor = obj("name" to "Grocery"))
                    }
                }
            }
        }
    }

    fun connectionIds(): Map<String, String> = connections.associate { it.name to "connection-${it.id}" }

    // ---- services -------------------------------------------------------------------------

    /** `<service>/<step>` for [step] in service, response and confirmation. */
    @Synchronized
    fun service(service: String, step: String, ticket: TicketClaims, body: JsonObject, redirectUri: String?): Answer {
        val flow = when (step) {
            "service" -> mutableMapOf<String, JsonElement>("request" to body)
            else -> {
                val flow = openContext(body, ticket, service)
                val waitingFor = flow.remove("step")?.str
                val request = flow.getValue("request").jsonObject.toMutableMap()
                when {
                    step == "response" && waitingFor == "password" -> {
                        val credentials = request.getValue("credentials").jsonObject
                        request["credentials"] = JsonObject(credentials + obj("password" to body["response"]?.str))
                    }
                    step == "response" && waitingFor == "select" -> request["account"] = obj("iban" to body["response"]?.str)
                    step == "confirmation" && waitingFor == "approval" -> flow["approved"] = JsonPrimitive(true)
                    step == "confirmation" && waitingFor == "redirect" -> flow["authorized"] = JsonPrimitive(true)
                    else -> throw unexpected("a $step does not answer a dialog waiting for $waitingFor")
                }
                flow["request"] = JsonObject(request)
                flow
            }
        }
        return run(service, ticket, flow, redirectUri)
    }

    private fun run(service: String, ticket: TicketClaims, flow: MutableMap<String, JsonElement>, redirectUri: String?): Answer {
        val request = flow.getValue("request").jsonObject
        val credentials = request["credentials"]?.jsonObject ?: throw unexpected("credentials missing")
        val connection = connectionById(credentials["connectionId"]?.str) ?: throw Refusal(404, JsonObject(emptyMap()))
        val user = credentials["userId"]?.str
        val sessionKey = "${connection.id}/$user"
        val hasSession = request["session"]?.str?.let { runCatching { openVault(it).decodeToString() }.getOrNull() } == sessionKey
        if (!hasSession) {
            val password = credentials["password"]?.str
                ?: return dialog(flow, service, ticket, "password", "Enter the password for ${connection.name}",
                    obj("Field" to obj("type" to "Text", "secrecyLevel" to "Password")))
            if (user == null || passwords[user] != password) {
                throw refusal(401, "InvalidCredentials", obj("userMessage" to "Wrong user id or password"))
            }
            if (connection.mode == Mode.APPROVAL && flow["approved"] == null) {
                return dialog(flow, service, ticket, "approval", "Approve the access in your ${connection.name} app",
                    obj("Confirmation" to obj("pollingDelaySecs" to 1)))
            }
            if (connection.mode == Mode.REDIRECT && flow["authorized"] == null) {
                val context = context(flow, service, ticket, "redirect")
                val handle = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(12).also(random::nextBytes))
                redirectHandles += handle
                return if (redirectUri != null) {
                    envelope("Redirect", obj("url" to authorizeUrl(handle, redirectUri), "context" to context))
                } else {
                    envelope("RedirectHandle", obj("handle" to handle, "context" to context))
                }
            }
        }
        val owned = accounts.filter { it.connection == connection && it.user == user }
        val data: JsonElement = when (service) {
            "accounts" -> accounts(owned, request)
            "balances" -> balances(owned, request)
            "transactions" -> JsonArray(owned.flatMap { it.transactions })
            "transfer" -> transfer(owned, request)
            else -> {
                val account = request["account"]?.jsonObject
                    ?: return dialog(flow, service, ticket, "select", "Choose the account to pay from",
                        obj("Selection" to obj("options" to JsonArray(owned.map { obj("key" to it.iban, "label" to it.name, "explanation" to it.iban) }))))
                collect(owned, account, ticket)
            }
        }
        val claims = obj("data" to obj("data" to data, "ticketId" to ticket.id, "timestamp" to Instant.now().toString()), "iat" to Instant.now().epochSecond)
        val session = Base64.getEncoder().encodeToString(sealVault(sessionKey.encodeToByteArray()))
        return Answer(200, obj("Result" to JsonArray(listOf(JsonPrimitive(signJwt(claims)), JsonPrimitive(session), JsonNull))).toString(), "Result of $service")
    }

    private fun accounts(owned: List<Account>, request: JsonObject): JsonElement {
        val fields = request["fields"]?.jsonArray?.mapNotNull { it.str } ?: emptyList()
        val filter = request["filter"] as? JsonObject
        return JsonArray(owned.filter { filter == null || matches(filter, it) }.map { account ->
            JsonObject(fields.associate { field -> field.replaceFirstChar { it.lowercase() } to field(account, field) })
        })
    }

    private fun field(account: Account, field: String): JsonElement = when (field) {
        "Iban" -> JsonPrimitive(account.iban)
        "Number" -> JsonPrimitive(account.number)
        "Bic" -> JsonPrimitive(account.connection.bic)
        "BankCode" -> JsonPrimitive(account.connection.bankCode)
        "Currency" -> JsonPrimitive(account.currency)
        "Name" -> JsonPrimitive(account.name)
        "DisplayName" -> JsonPrimitive("${account.name} ${account.ownerName}")
        "OwnerName" -> JsonPrimitive(account.ownerName)
        "ProductName" -> JsonPrimitive(account.productName)
        "Status" -> JsonPrimitive(account.status)
        "Type" -> JsonPrimitive(account.type)
        else -> throw unexpected("unknown account field $field")
    }

    private fun matches(filter: JsonObject, account: Account): Boolean {
        val (variant, payload) = filter.entries.singleOrNull() ?: throw unexpected("bad account filter $filter")
        return when (variant) {
            "Eq", "NotEq" -> {
                val (field, value) = payload.jsonArray
                (field(account, field.str ?: "") == value) == (variant == "Eq")
            }
            "And" -> payload.jsonArray.all { matches(it.jsonObject, account) }
            "Or" -> payload.jsonArray.any { matches(it.jsonObject, account) }
            "Supports" -> payload.str == "CollectPayment" && account.type == "Current" && account.status == "Available"
            else -> throw unexpected("unknown account filter $variant")
        }
    }

    private fun balances(owned: List<Account>, request: JsonObject): JsonElement {
        val requested = request["accounts"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
        val (known, missing) = requested.partition { reference -> owned.any { it.iban == reference["iban"]?.str } }
        return obj(
            "balances" to JsonArray(known.map { reference ->
                val account = owned.first { it.iban == reference["iban"]?.str }
                obj("account" to obj("iban" to account.iban, "currency" to account.currency), "balances" to JsonArray(listOf(
                    obj("amount" to money(account.balance), "currency" to account.currency, "balanceType" to "Booked"),
                    obj("amount" to money(account.balance + account.creditLimit), "currency" to account.currency,
                        "balanceType" to "Available", "creditLimitIncluded" to (account.creditLimit.signum() > 0)),
                )))
            }),
            "missingAccounts" to JsonArray(missing),
        )
    }

    private fun transfer(owned: List<Account>, request: JsonObject): JsonElement {
        val product = request["product"]?.str
        if (product !in PRODUCTS) throw unexpected("unknown payment product $product")
        val debtorIban = request["debtorAccount"]?.jsonObject?.get("iban")?.str
        val debtor = (if (debtorIban == null) owned.firstOrNull() else owned.firstOrNull { it.iban == debtorIban })
            ?: throw unexpected("debtor account ${debtorIban ?: ""} is not the user's")
        val details = request["details"]?.jsonArray?.map { it.jsonObject }
        if (details.isNullOrEmpty()) throw unexpected("a transfer needs at least one credit transfer")
        val amounts = details.map { detail ->
            val amount = detail["amount"]?.jsonObject ?: throw unexpected("credit transfer without amount")
            val value = BigDecimal(amount["amount"]?.str ?: "")
            if (value.signum() <= 0) throw unexpected("amount must be positive")
            if (amount["currency"]?.str != debtor.currency) throw unexpected("currency must be ${debtor.currency}")
            if (detail["creditorName"]?.str.isNullOrBlank() || detail["creditorAccount"]?.jsonObject?.get("iban")?.str.isNullOrBlank()) {
                throw unexpected("credit transfer without creditor name or IBAN")
            }
            value
        }
        debit(debtor, amounts.fold(BigDecimal.ZERO, BigDecimal::add))
        for ((detail, amount) in details.zip(amounts)) {
            val creditorIban = detail.getValue("creditorAccount").jsonObject["iban"]?.str
            val remittance = listOfNotNull(detail["remittance"]?.str)
            debtor.transactions += booking(amount.negate(), LocalDate.now(), remittance.firstOrNull() ?: "Transfer",
                creditor = obj("name" to detail["creditorName"], "iban" to creditorIban, "bic" to detail["creditorBic"]), endToEndId = detail["endToEndId"]?.str)
            accounts.firstOrNull { it.iban == creditorIban }?.let { creditor ->
                creditor.balance += amount
                creditor.transactions += booking(amount, LocalDate.now(), remittance.firstOrNull() ?: "Transfer", debtor = obj("name" to debtor.ownerName, "iban" to debtor.iban))
            }
        }
        return obj("status" to if (product!!.contains("Instant")) "CompletedCreditor" else "Accepted")
    }

    private fun collect(owned: List<Account>, reference: JsonObject, ticket: TicketClaims): JsonElement {
        val iban = reference["iban"]?.str
            ?: reference["encryptedIban"]?.str?.let { runCatching { openVault(it).decodeToString() }.getOrNull() }
        val account = owned.firstOrNull { it.iban == iban } ?: throw unexpected("account ${iban ?: ""} is not the user's")
        val amount = ticket.data["amount"]?.jsonObject ?: throw unexpected("the ticket names no amount to collect")
        if (amount["currency"]?.str != account.currency) throw unexpected("currency must be ${account.currency}")
        val value = BigDecimal(amount["amount"]?.str ?: "")
        debit(account, value)
        account.transactions += booking(value.negate(), LocalDate.now(), "Payment ${ticket.id}", creditor = obj("name" to (ticket.data["creditorName"]?.str ?: "Merchant")))
        return obj(
            "status" to "Accepted", "debtorName" to account.ownerName, "debtorIban" to account.iban,
            "encryptedDebtorIban" to Base64.getEncoder().encodeToString(sealVault(account.iban.encodeToByteArray())),
        )
    }

    private fun debit(account: Account, amount: BigDecimal) {
        if (amount > account.balance + account.creditLimit) {
            throw refusal(422, "PaymentFailed", obj("code" to "InsufficientFunds", "userMessage" to "Not enough money on ${account.iban}"))
        }
        account.balance -= amount
    }

    // ---- dialogs and redirects ------------------------------------------------------------

    private fun dialog(flow: Map<String, JsonElement>, service: String, ticket: TicketClaims, step: String, message: String, input: JsonObject): Answer {
        val (variant, payload) = input.entries.single()
        val context = context(flow, service, ticket, step)
        return envelope("Dialog", obj("message" to message, "input" to obj(variant to JsonObject(payload.jsonObject + obj("context" to context)))))
    }

    private fun context(flow: Map<String, JsonElement>, service: String, ticket: TicketClaims, step: String): String =
        Base64.getEncoder().encodeToString(sealVault(JsonObject(flow + obj("service" to service, "ticket" to ticket.id, "step" to step)).toString().encodeToByteArray()))

    private fun openContext(body: JsonObject, ticket: TicketClaims, service: String): MutableMap<String, JsonElement> {
        val flow = runCatching { StandInServer.json.parseToJsonElement(openVault(body["context"]?.str ?: "").decodeToString()).jsonObject }
            .getOrNull() ?: throw unexpected("unknown dialog context")
        if (flow["ticket"]?.str != ticket.id || flow["service"]?.str != service) throw unexpected("the context belongs to another ticket or service")
        return flow.toMutableMap().apply { remove("ticket"); remove("service") }
    }

    private fun envelope(variant: String, payload: JsonObject) = Answer(200, obj(variant to payload).toString(), variant)

    private fun authorizeUrl(handle: String, redirectUri: String) =
        "$baseUrl/authorize?handle=$handle&redirect_uri=${URLEncoder.encode(redirectUri, Charsets.UTF_8)}"

    @Synchronized
    fun registerRedirect(body: JsonObject): Answer {
        val handle = body["handle"]?.str
        val uri = body["redirectUri"]?.str ?: throw unexpected("redirectUri missing")
        if (handle == null || handle !in redirectHandles) throw Refusal(404, JsonObject(emptyMap()))
        return Answer(200, obj("redirectUrl" to authorizeUrl(handle, uri)).toString(), "redirect URL for $handle")
    }

    // ---- connections ----------------------------------------------------------------------

    fun info(connectionId: String): Answer {
        val connection = connectionById(connectionId) ?: throw Refusal(404, JsonObject(emptyMap()))
        return Answer(200, connectionInfo(connection, bics = true, bankCodes = true).toString(), "info ${connection.name}")
    }

    fun search(body: JsonObject): Answer {
        val filters = body["filters"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
        val ibanDetection = body["ibanDetection"]?.let { (it as JsonPrimitive).boolean } == true
        val details = body["details"]?.jsonArray?.mapNotNull { it.str } ?: emptyList()
        val found = connections.filter { connection -> filters.all { matches(it, connection, ibanDetection) } }
            .take(body["limit"]?.let { (it as JsonPrimitive).int } ?: Int.MAX_VALUE)
        return Answer(200, JsonArray(found.map { connectionInfo(it, "bics" in details, "bankCodes" in details) }).toString(), "${found.size} found")
    }

    private fun matches(filter: JsonObject, connection: Connection, ibanDetection: Boolean): Boolean {
        val (key, value) = filter.entries.singleOrNull() ?: throw unexpected("bad search filter $filter")
        return when (key) {
            "countries" -> value.jsonArray.any { it.str == connection.country }
            "name" -> connection.name.contains(value.str ?: "", ignoreCase = true)
            "bic" -> connection.bic.take(8).equals(value.str?.take(8), ignoreCase = true)
            "bankCode" -> connection.bankCode == value.str
            "encryptedIban" -> runCatching { openVault(value.str ?: "").decodeToString() }.getOrNull()?.let { bankCodeOf(it) } == connection.bankCode
            "term" -> {
                val term = value.str ?: ""
                val compact = term.replace(" ", "").uppercase()
                if (ibanDetection && IBAN.matches(compact)) {
                    bankCodeOf(compact) == connection.bankCode
                } else {
                    connection.name.contains(term, ignoreCase = true) || connection.bic.startsWith(compact) || connection.bankCode == term
                }
            }
            else -> throw unexpected("unknown search filter $key")
        }
    }

    private fun connectionInfo(connection: Connection, bics: Boolean, bankCodes: Boolean) = obj(
        "id" to "connection-${connection.id}",
        "countries" to listOf(connection.country),
        "displayName" to connection.name,
        "credentials" to obj("full" to true, "userId" to false, "none" to false),
        "userId" to "User ID",
        "password" to "Password",
        "advice" to when (connection.mode) {
            Mode.PLAIN -> null
            Mode.APPROVAL -> "Access is approved in the bank's app."
            Mode.REDIRECT -> "Sign-in continues on the bank's page."
        },
        "logoId" to "logo-${connection.bankCode}",
        "bics" to if (bics) listOf(connection.bic) else null,
        "bankCodes" to if (bankCodes) listOf(connection.bankCode) else null,
    )

    private fun connectionById(id: String?) = connections.firstOrNull { "connection-${it.id}" == id || it.id == id }

    // ---- helpers --------------------------------------------------------------------------

    private fun sealVault(bytes: ByteArray) = ChaChaBox.seal(vault.publicKey, bytes)

    private fun openVault(base64: String) = ChaChaBox.unseal(vault, Base64.getDecoder().decode(base64))

    private fun unexpected(error: String) = refusal(400, "UnexpectedValue", obj("error" to error))

    private fun money(value: BigDecimal) = value.setScale(2).toPlainString()

    private fun booking(
        amount: BigDecimal, date: LocalDate, remittance: String,
        creditor: JsonObject? = null, debtor: JsonObject? = null, endToEndId: String? = null,
    ) = obj(
        "status" to "Booked",
        "amount" to obj("amount" to money(amount), "currency" to "EUR"),
        "bookingDate" to date.toString(),
        "valueDate" to date.toString(),
        "endToEndId" to endToEndId,
        "creditor" to creditor,
        "debtor" to debtor,
        "remittanceInformation" to listOf(remittance),
        "bankTransactionCodes" to JsonArray(listOf(obj("iso" to obj("domain" to "PMNT", "family" to if (amount.signum() < 0) "ICDT" else "RCDT", "subFamily" to "ESCT")))),
    )

    private fun bankCodeOf(iban: String): String? = BANK_CODE_LENGTH[iban.take(2)]?.let { iban.drop(4).take(it) }

    /** An IBAN for [country] and [bban], with its ISO 7064 check digits. */
    private fun iban(country: String, bban: String): String {
        val digits = (bban + country + "00").map { if (it.isLetter()) (it - 'A' + 10).toString() else it.toString() }.joinToString("")
        return country + "%02d".format(98 - digits.toBigInteger().mod(97.toBigInteger()).toInt()) + bban
    }

    private companion object {
        val PRODUCTS = setOf(
            "SepaCreditTransfer", "SepaInstantCreditTransfer", "DefaultSepaCreditTransfer",
            "CrossBorderCreditTransfer", "DomesticCreditTransfer", "DomesticInstantCreditTransfer",
        )
        val BANK_CODE_LENGTH = mapOf("DE" to 8, "AT" to 5)
        val IBAN = Regex("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}")
    }
}

private val JsonElement?.str: String? get() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
