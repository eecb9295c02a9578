/*
 * Builds the request objects that the accounts, balances, collect-payment, transactions and
 * transfer services take, by handing the caller's arguments straight to each request constructor.
 * Every builder passes credentials, session and recurringConsents alike, and some add fields
 * specific to their service. Named arguments match each parameter to the field of the same name,
 * so reordering parameters cannot swap values. The functions hold no state and do not call one
 * another, so they can be used in any order.
 */
package tech.galrotix.routex.client.internal

import tech.galrotix.routex.models.AccountField
import tech.galrotix.routex.models.AccountFilter
import tech.galrotix.routex.models.AccountReference
import tech.galrotix.routex.models.AccountsServiceRequest
import tech.galrotix.routex.models.BalancesServiceRequest
import tech.galrotix.routex.models.CollectPaymentServiceRequest
import tech.galrotix.routex.models.Credentials
import tech.galrotix.routex.models.DebtorAccountReference
import tech.galrotix.routex.models.IsoDateTimeOrDate
import tech.galrotix.routex.models.PaymentProduct
import tech.galrotix.routex.models.Session
import tech.galrotix.routex.models.TransactionsServiceRequest
import tech.galrotix.routex.models.TransferDetails
import tech.galrotix.routex.models.TransferServiceRequest

/**
 * Passes the caller's recurringConsents flag on to the request's recurringConsents field; session
 * and filter are forwarded unchanged, including null.
 */
internal fun prepareAccounts(
    credentials: Credentials,
    session: Session?,
    recurringConsents: Boolean,
    fields: List<AccountField<*>>,
    filter: AccountFilter?,
): AccountsServiceRequest = AccountsServiceRequest(
    credentials = credentials,
    session = session,
    recurringConsents = recurringConsents,
    fields = fields,
    filter = filter,
)

/**
 * Copies the accounts list into the request unchanged; an empty list is passed through without any
 * check, and so is a null session.
 */
internal fun prepareBalances(
    credentials: Credentials,
    session: Session?,
    recurringConsents: Boolean,
    accounts: List<AccountReference>,
): BalancesServiceRequest = BalancesServiceRequest(
    credentials = credentials,
    session = session,
    recurringConsents = recurringConsents,
    accounts = accounts,
)

/**
 * The debtor account is nullable and is forwarded as given, so a null here reaches the request as
 * null rather than as a default.
 */
internal fun prepareCollectPayment(
    credentials: Credentials,
    session: Session?,
    recurringConsents: Boolean,
    account: DebtorAccountReference?,
): CollectPaymentServiceRequest = CollectPaymentServiceRequest(
    credentials = credentials,
    session = session,
    recurringConsents = recurringConsents,
    account = account,
)

/**
 * Sets only credentials, session and the recurring flag; no other request field is filled here.
 */
internal fun prepareTransactions(
    credentials: Credentials,
    session: Session?,
    recurringConsents: Boolean,
): TransactionsServiceRequest = TransactionsServiceRequest(
    credentials = credentials,
    session = session,
    recurringConsents = recurringConsents,
)

/**
 * Nullable debtorAccount, debtorName and requestedExecutionDate stay null in the request when
 * omitted; product and details are required, though details may be empty.
 */
internal fun prepareTransfer(
    credentials: Credentials,
    session: Session?,
    recurringConsents: Boolean,
    product: PaymentProduct,
    debtorAccount: AccountReference?,
    debtorName: String?,
    requestedExecutionDate: IsoDateTimeOrDate?,
    details: List<TransferDetails>,
): TransferServiceRequest = TransferServiceRequest(
    credentials = credentials,
    session = session,
    recurringConsents = recurringConsents,
    product = product,
    debtorAccount = debtorAccount,
    debtorName = debtorName,
    requestedExecutionDate = requestedExecutionDate,
    details = details,
)
