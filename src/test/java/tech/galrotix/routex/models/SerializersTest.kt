/*
 * Checks the hand-written kotlinx.serialization serializers of the models package through
 * routexJson. Most cases encode a value, compare the exact JSON text, then decode that same text
 * and compare it with the value. The refused helper lists wire texts that must each fail with
 * SerializationException. The shapes covered are nested account filters, one-key search filters,
 * externally tagged dialog inputs, bank transaction codes, ISO dates and date-times, account and
 * debtor references, prefixed connection ids and decimal amounts.
 */
package tech.galrotix.routex.models

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.UtcOffset
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer

/** The hand-written serializers: wire shapes both ways, and the shapes they refuse. */
class SerializersTest {
    /**
     * Encoding is checked first and by exact string, so key order, omitted nulls and number
     * formatting all count. Decoding is compared with equals, so the value's own type decides what
     * counts as equal.
     */
    private fun <T> roundTrip(serializer: KSerializer<T>, value: T, wire: String) {
        assertEquals(wire, routexJson.encodeToString(serializer, value))
        assertEquals(value, routexJson.decodeFromString(serializer, wire))
    }

    /**
     * Each wire text is tried on its own and passed as the assertion message, so a failure names
     * the text that decoded when it should not have.
     */
    private fun <T> refused(serializer: KSerializer<T>, vararg wires: String) {
        for (wire in wires) assertFailsWith<SerializationException>(wire) { routexJson.decodeFromString(serializer, wire) }
    }

    @Test
    fun `account filters nest as one-key objects and refuse other shapes`() {
        // Infix functions in Kotlin share one precedence and bind left to right, so this reads as
        // (Iban eq and Status notEq) or Supports, which the wire shows as Or wrapping And.
        val filter = AccountField.Iban.eq("DE1") and AccountField.Status.notEq(null) or Account.supports(SupportedService.COLLECT_PAYMENT)
        // Eq holds a two-element array of field name and value. A null value stays JSON null, and
        // enum values use their wire names, so COLLECT_PAYMENT becomes CollectPayment.
        roundTrip(AccountFilter.serializer(), filter, """{"Or":[{"And":[{"Eq":["Iban","DE1"]},{"NotEq":["Status",null]}]},{"Supports":"CollectPayment"}]}""")
        roundTrip(AccountFilter.serializer(), AccountField.Type.eq(AccountType.CALL_MONEY), """{"Eq":["Type","CallMoney"]}""")
        // Refused, in order: Eq without its value, a field name in the wrong case, an object with
        // a second key, and an unknown key.
        refused(AccountFilter.serializer(), """{"Eq":["Iban"]}""", """{"Eq":["iban","x"]}""", """{"Eq":["Iban","x"],"Or":[]}""", """{"Xor":[]}""")
    }

    @Test
    fun `search filters are one-key objects of each kind`() {
        // There is one filter of each kind, and each is written as an object whose single key
        // names the kind. The EncryptedIban bytes travel as Base64 text.
        val filters = listOf(
            SearchFilter.Countries(listOf("DE", "AT")), SearchFilter.Name("n"), SearchFilter.Bic("b"),
            SearchFilter.BankCode("c"), SearchFilter.Term("t"), SearchFilter.EncryptedIban(byteArrayOf(1, 2)),
        )
        roundTrip(ListSerializer(SearchFilter.serializer()), filters,
            """[{"countries":["DE","AT"]},{"name":"n"},{"bic":"b"},{"bankCode":"c"},{"term":"t"},{"encryptedIban":"AQI="}]""")
    }

    @Test
    fun `dialog inputs are externally tagged and refuse unknown tags`() {
        // Only decoding is checked here. The wrapper key names the subtype, its object holds the
        // fields, and context is Base64 bytes.
        val selection = routexJson.decodeFromString(DialogInput.serializer(), """{"Selection":{"options":[{"key":"k","label":"l"}],"context":"AQ=="}}""")
        assertEquals("k", assertIs<DialogInput.Selection>(selection).options.single().key)
        val confirmation = routexJson.decodeFromString(DialogInput.serializer(), """{"Confirmation":{"context":"AQ==","pollingDelaySecs":5}}""")
        // pollingDelaySecs decodes to an unsigned value, hence 5u.
        assertEquals(5u, assertIs<DialogInput.Confirmation>(confirmation).pollingDelaySecs)
        // Both an unknown tag and an empty object, which carries no tag at all, are refused.
        refused(DialogInput.serializer(), """{"Other":{}}""", """{}""")
    }

    @Test
    fun `bank transaction codes of each kind`() {
        val codes = listOf(
            BankTransactionCode.Iso("PMNT", "RCDT", "ESCT"), BankTransactionCode.Swift("NTRF"), BankTransactionCode.Bai("165"),
            BankTransactionCode.National("051", "DE"), BankTransactionCode.Other("x", null),
        )
        // Each kind is keyed by its lowercase name. Swift and Bai take a bare string, while Iso,
        // National and Other take objects. The null second field of Other is left out of the wire
        // instead of being written as null.
        roundTrip(ListSerializer(BankTransactionCodeSerializer), codes,
            """[{"iso":{"domain":"PMNT","family":"RCDT","subFamily":"ESCT"}},{"swift":"NTRF"},{"bai":"165"},{"national":{"code":"051","country":"DE"}},{"other":{"code":"x"}}]""")
        // A key that names no known kind is refused.
        refused(BankTransactionCodeSerializer, """{"sepa":"x"}""")
    }

    @Test
    fun `dates, naive and offset date-times, and the values they refuse`() {
        // One serializer picks the case from the text's shape: a date only, a date-time without an
        // offset, or a date-time with one. A zero offset is written as Z.
        roundTrip(IsoDateTimeOrDateSerializer, IsoDateTimeOrDate.Date(LocalDate(2026, 12, 18)), "\"2026-12-18\"")
        roundTrip(IsoDateTimeOrDateSerializer, IsoDateTimeOrDate.NaiveDateTime(LocalDateTime(2026, 12, 18, 9, 5, 0)), "\"2026-12-18T09:05:00\"")
        roundTrip(IsoDateTimeOrDateSerializer, IsoDateTimeOrDate.OffsetDateTime(LocalDateTime(2026, 12, 18, 9, 5, 0), UtcOffset.ZERO), "\"2026-12-18T09:05:00Z\"")
        // A negative offset keeps its sign on both parts, so UtcOffset(-5, -30) writes -05:30.
        roundTrip(IsoDateTimeOrDateSerializer, IsoDateTimeOrDate.OffsetDateTime(LocalDateTime(2026, 12, 18, 9, 5, 0), UtcOffset(-5, -30)), "\"2026-12-18T09:05:00-05:30\"")
        // Each refused text is well formed, but one field is out of range: month 13, hour 25, or
        // an offset of 99 hours.
        refused(IsoDateTimeOrDateSerializer, "\"2026-13-01\"", "\"2026-12-18T25:00:00\"", "\"2026-12-18T09:05:00+99:00\"")
    }

    @Test
    fun `account references are strict, and debtor references tell an IBAN from an encrypted one`() {
        // With no currency given, only iban is written.
        roundTrip(AccountReference.serializer(), AccountReference("DE1"), """{"iban":"DE1"}""")
        // Both an extra key such as bic and a missing iban fail decoding.
        refused(AccountReference.serializer(), """{"iban":"DE1","bic":"X"}""", """{"currency":"EUR"}""")
        val debtor = DebtorAccountReference.serializer()
        // Through DebtorAccountReference, a plain iban object decodes to an AccountReference, and
        // its currency is kept.
        assertEquals(AccountReference("DE1", "EUR"), routexJson.decodeFromString(debtor, """{"iban":"DE1","currency":"EUR"}"""))
        roundTrip(debtor, EncryptedIbanReference(byteArrayOf(1, 2)), """{"encryptedIban":"AQI="}""")
        // An object holding both encryptedIban and iban is refused rather than resolved to one of
        // them.
        refused(debtor, """{"encryptedIban":"AQI=","iban":"DE1"}""")
    }

    @Test
    fun `connection ids are written with their prefix and read with or without it`() {
        val id = "3f1c2d4e-5a6b-4c7d-8e9f-0a1b2c3d4e5f"
        // Encoding adds the connection- prefix, and decoding accepts the prefixed form back. The
        // next line checks that the bare UUID is accepted too.
        roundTrip(ConnectionIdSerializer, ConnectionId(id), "\"connection-$id\"")
        assertEquals(ConnectionId(id), routexJson.decodeFromString(ConnectionIdSerializer, "\"$id\""))
    }

    @Test
    fun `amounts travel as decimal strings that keep their scale`() {
        // The amount stays a string so its scale survives: 12.50 is not shortened to 12.5.
        roundTrip(Amount.serializer(), Amount("12.50", "EUR"), """{"amount":"12.50","currency":"EUR"}""")
        // Only encoding is checked here. 100 stays as written, with no decimal places added.
        assertEquals("""{"amount":"100","currency":"EUR"}""", routexJson.encodeToString(Amount.serializer(), Amount("100", "EUR")))
        // SessionSerializer reads a Base64 JSON string into raw bytes, here the three bytes 1, 2
        // and 3.
        assertContentEquals(byteArrayOf(1, 2, 3), routexJson.decodeFromString(SessionSerializer, "\"AQID\"").bytes)
    }
}
