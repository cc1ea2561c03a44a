/*
 * Runs card payments through an external terminal app reached via the SDK's TransAPIFactory,
 * behind the IPosTerminal interface. Each operation builds an SDK request message and hands it to
 * doRequest. doRequest launches the terminal app from the current activity and suspends on a
 * CompletableDeferred held in _pending. The host must forward its onActivityResult calls here,
 * where the returned intent is parsed and that deferred is completed. Each response becomes a
 * PosTerminalResult, and any failure other than coroutine cancellation becomes code -1.
 */
package hippo.webterminal.android.devices.pos

import android.app.Activity
import android.content.Intent

import co.touchlab.kermit.Logger

import hippo.webterminal.android.PosOpenSDKConfig

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred

import ru.galtatra.opensdk.BaseRequest
import ru.galtatra.opensdk.BaseResponse
import ru.galtatra.opensdk.CancelMsg
import ru.galtatra.opensdk.RefundMsg
import ru.galtatra.opensdk.SaleMsg
import ru.galtatra.opensdk.SettleMsg
import ru.galtatra.opensdk.TransAPIFactory

/**
 * getActivity is called once per request, so it must return the activity that is currently in the
 * foreground; a null result fails the request.
 */
class PosOpenSdk(
    private val config: PosOpenSDKConfig,
    private val getActivity: ()-> Activity?
) : IPosTerminal {

    // Completed from onActivityResult once the terminal app returns
    private var _pending: CompletableDeferred<BaseResponse>? = null

    /**
     * The identity hash in the tag tells apart log lines from several instances alive at once.
     */
    private val log = Logger.withTag(this::class.simpleName + "(" + System.identityHashCode(this) + ")")

    override suspend fun state(): PosTerminalState {
        log.d { "state" }
        // Reports the driver as available without checking that the terminal app is installed.
        return PosTerminalState(Driver = "OpenSDK", true)
    }

    override suspend fun abort(): Boolean {
        return false
    }

    override suspend fun closeDay(): PosTerminalResult {
        log.d { "closeDay" }
        try {
            val request = SettleMsg.Request()
            // The cast throws if the SDK returns a different response type; the catch below turns
            // that into the -1 result.
            val response = doRequest(request) as SettleMsg.Response?
            log.d { "closeDay response $response code = ${response?.rspCode}" }
            if (response != null) {
                // Success means rspCode 0. Null strings become "" in the map, but the RRN and
                // AuthCode fields keep null, so callers can tell "absent" from empty.
                return PosTerminalResult(
                    response.rspCode,
                    response.rspCode == 0,
                    mapOf(
                        "AuthCode" to (response.authCode ?: ""),
                        "DateTimeHost" to (response.transHostTime ?: ""),
                        "TrxID" to (response.transactionId ?: ""),
                        "TextResponse" to (response.rspMsg ?: ""),
                        "RRN" to (response.refNo ?: ""),
                        "TerminalID" to (response.terminalId ?: ""),
                        "ResponseCodeHost" to (response.responseHostCode ?: ""),
                    ),
                    RRN = response.refNo,
                    AuthCode = response.authCode
                )
            }
        } catch (ex: Exception) {
            // Cancellation is rethrown so that a cancelled caller stops, instead of receiving an
            // ordinary failure result.
            if (ex is CancellationException) throw ex
            log.e(ex) { "closeDay" }
        }
        // Reached on any caught exception, including "No activity", "App not found" and "Null
        // response" from the helpers.
        return PosTerminalResult(-1, false)
    }

    override suspend fun sale(
        amount: Int
    ): PosTerminalResult {
        log.d { "sale $amount" }
        try {
            val request = SaleMsg.Request()
            // The amount is only widened to Long, so it stays in whatever units the caller passes.
            request.amount = amount.toLong()
            // The currency comes from the shared config, not from the caller.
            request.currencyCode = config.currencyCode
            val response = doRequest(request) as SaleMsg.Response?
            log.d { "sale $amount response $response code = ${response?.rspCode}" }
            if (response != null) {
                return PosTerminalResult(
                    response.rspCode,
                    response.rspCode == 0,
                    mapOf(
                        "AuthCode" to (response.authCode ?: ""),
                        "DateTimeHost" to (response.transHostTime ?: ""),
                        "TrxID" to (response.transactionId ?: ""),
                        "TextResponse" to (response.rspMsg ?: ""),
                        "RRN" to (response.refNo ?: ""),
                        "TerminalID" to (response.terminalId ?: ""),
                        "ResponseCodeHost" to (response.responseHostCode ?: ""),
                    ),
                    RRN = response.refNo,
                    AuthCode = response.authCode
                )
            }
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            log.e(ex) { "sale $amount" }
        }
        return PosTerminalResult(-1, false)
    }

    override suspend fun returnSale(
        amount: Int,
        rrn: String?,
        authCode: String?
    ): PosTerminalResult {
        log.d { "returnSale $amount $rrn $authCode" }
        try {
            val request = RefundMsg.Request()
            request.amount = amount.toLong()
            // The original sale's authCode and RRN identify which transaction to refund; either
            // may be null and is passed on as is.
            request.authCode = authCode
            request.orgRefNo = rrn
            // Refund and cancel set the field named currency, while sale sets currencyCode.
            request.currency = config.currencyCode
            val response = doRequest(request) as RefundMsg.Response?
            log.d { "returnSale $amount response $response code = ${response?.rspCode}" }
            if (response != null) {
                return PosTerminalResult(
                    response.rspCode,
                    response.rspCode == 0,
                    mapOf(
                        "AuthCode" to (response.authCode ?: ""),
                        "DateTimeHost" to (response.transHostTime ?: ""),
                        "TrxID" to (response.transactionId ?: ""),
                        "TextResponse" to (response.rspMsg ?: ""),
                        "RRN" to (response.refNo ?: ""),
                        "TerminalID" to (response.terminalId ?: ""),
                        "ResponseCodeHost" to (response.responseHostCode ?: ""),
                    ),
                    RRN = response.refNo,
                    AuthCode = response.authCode
                )
            }
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            log.e(ex) { "returnSale $amount" }
        }
        return PosTerminalResult(-1, false)
    }

    override suspend fun cancelSale(
        amount: Int,
        rrn: String?,
        authCode: String?
    ): PosTerminalResult {
        log.d { "cancelSale $amount $rrn $authCode" }
        try {
            val request = CancelMsg.Request()
            // Cancel carries the same amount, authCode and RRN references as a refund, but uses a
            // CancelMsg request.
            request.amount = amount.toLong()
            request.authCode = authCode
            request.orgRefNo = rrn
            request.currency = config.currencyCode
            val response = doRequest(request) as CancelMsg.Response?
            log.d { "cancelSale $amount response $response code = ${response?.rspCode}" }
            if (response != null) {
                return PosTerminalResult(
                    response.rspCode,
                    response.rspCode == 0,
                    mapOf(
                        "AuthCode" to (response.authCode ?: ""),
                        "DateTimeHost" to (response.transHostTime ?: ""),
                        "TrxID" to (response.transactionId ?: ""),
                        "TextResponse" to (response.rspMsg ?: ""),
                        "RRN" to (response.refNo ?: ""),
                        "TerminalID" to (response.terminalId ?: ""),
                        "ResponseCodeHost" to (response.responseHostCode ?: ""),
                    ),
                    RRN = response.refNo,
                    AuthCode = response.authCode
                )
            }
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            log.e(ex) { "cancelSale $amount" }
        }
        return PosTerminalResult(-1, false)
    }

    override fun close() {
        log.d { "close" }
    }

    /**
     * Returns true when a request was waiting and took this result, false otherwise, so the host
     * can route the result elsewhere. While a request is pending, it takes any result whatever its
     * requestCode.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        log.d { "onActivityResult requestCode=$requestCode resultCode= $resultCode data= $data" }
        _pending?.let { pending ->
            val response = try {
                // Parsing uses a fresh API instance created without an activity.
                TransAPIFactory.createTransAPI(null).onResult(requestCode, resultCode, data)
            } catch (ex: Exception) {
                log.e(ex) { "onActivityResult" }
                // The slot is cleared before the deferred is completed, so a request started by
                // the resumed caller begins with an empty slot.
                _pending = null
                pending.completeExceptionally(ex)
                return true
            }
            log.d { "onActivityResult response $response" }
            _pending = null
            if (response != null) {
                pending.complete(response)
            } else {
                // A null parse result is turned into an exception, which the calling operation
                // reports as -1.
                pending.completeExceptionally(Exception("Null response"))
            }
            return true
        }
        return false
    }

    private suspend fun doRequest(request: BaseRequest): BaseResponse? {
        log.d { "doRequest $request" }
        // This check runs before _pending is touched, so a missing activity leaves any outstanding
        // request untouched.
        val activity = getActivity() ?: throw Exception("No activity")
        val pending = CompletableDeferred<BaseResponse>()
        // Set before doTrans so that onActivityResult finds the deferred. Only one request can be
        // outstanding: a new request replaces the field, and the one it replaces fails.
        _pending?.completeExceptionally(Exception("New request"))
        _pending = pending
        log.d { "doRequest do $request " }
        val res = TransAPIFactory.createTransAPI(activity).doTrans(request)
        // A false result from doTrans means the terminal app could not be started. The slot is
        // cleared so that a later activity result is not matched to this request.
        if (!res) {
            _pending = null
            throw Exception("App not found")
        }
        // Suspends with no timeout until onActivityResult completes the deferred, a newer request
        // fails it, or the calling coroutine is cancelled.
        val response = pending.await()
        log.d { "doRequest result $request  response $response" }
        return response
    }

}
