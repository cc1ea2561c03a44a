/*
 * Exposes point-of-sale terminal operations to JavaScript running in a WebView. Each annotated
 * method takes a callback identifier, launches a coroutine on the default dispatcher and returns
 * to the page at once. Inside the coroutine, the terminal call runs within kvm.disableIdleLock.
 * The result is serialized to JSON with _json, URL-encoded and delivered through jsApi.success
 * under that callback, while any Exception goes to jsApi.failed instead. When kvm.pos is null, the
 * page still gets a success result rather than an error.
 */
package hippo.webterminal.android.apis

import android.webkit.JavascriptInterface
import hippo.webterminal.android.KioskViewModel
import hippo.webterminal.android.devices.pos.PosTerminalResult
import hippo.webterminal.android.devices.pos.PosTerminalState
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * kvm is used here only to reach its pos terminal and its disableIdleLock wrapper; log, _json and
 * jsApi are not declared in this class, so they come from JsApiBase.
 */
class PaymentApi(val kvm: KioskViewModel) : JsApiBase() {
    @JavascriptInterface
    fun terminalState(callback: String) {
        // A GlobalScope coroutine is not tied to any lifecycle, so the terminal call and its
        // callback are not cancelled along with any screen or page.
        GlobalScope.launch(Dispatchers.Default) {
            try {
                log.d { "doExecute before" }
                // With no terminal, kvm.pos?.state() yields null, which the nullable serializer
                // writes as the JSON text null.
                val result: PosTerminalState? = kvm.disableIdleLock {
                    kvm.pos?.state()
                }
                log.d { "doExecute after =$result" }
                // The JSON is percent-encoded as UTF-8, so {"a":1} is delivered as
                // %7B%22a%22%3A1%7D and the page must decode it before parsing.
                val encoded = URLEncoder.encode(
                    _json.encodeToString(PosTerminalState.serializer().nullable, result),
                    StandardCharsets.UTF_8.toString()
                )
                log.d { "doExecute encoded =$encoded" }
                // jsApi is nullable; when it is null the result is dropped and no callback fires.
                jsApi?.success(callback, encoded)
            } catch (ex: Exception) {
                // success is called inside the try, so an Exception thrown by it also triggers
                // failed for the same callback; a null message is reported as "Error".
                jsApi?.failed(callback, ex.message ?: "Error")
            }
        }
    }

    @JavascriptInterface
    fun terminalCloseDay(callback: String) {
        GlobalScope.launch(Dispatchers.Default) {
            try {
                log.d { "doExecute before" }
                val result: PosTerminalResult? = kvm.disableIdleLock {
                    // A missing terminal gives null here, which is sent as the JSON text null.
                    kvm.pos?.closeDay()
                }
                log.d { "doExecute after =$result" }
                val encoded = URLEncoder.encode(
                    _json.encodeToString(PosTerminalResult.serializer().nullable, result),
                    StandardCharsets.UTF_8.toString()
                )
                log.d { "doExecute encoded =$encoded" }
                jsApi?.success(callback, encoded)
            } catch (ex: Exception) {
                jsApi?.failed(callback, ex.message ?: "Error")
            }
        }
    }

    @JavascriptInterface
    fun terminalAbort(callback: String) {
        GlobalScope.launch(Dispatchers.Default) {
            try {
                log.d { "doExecute before" }
                // Unlike the other operations, a missing terminal maps to false, so the page
                // receives false rather than null.
                val result: Boolean = kvm.disableIdleLock {
                    kvm.pos?.abort() ?: false
                }
                log.d { "doExecute after =$result" }
                val encoded = URLEncoder.encode(
                    _json.encodeToString(Boolean.serializer(), result),
                    StandardCharsets.UTF_8.toString()
                )
                log.d { "doExecute encoded =$encoded" }
                jsApi?.success(callback, encoded)
            } catch (ex: Exception) {
                jsApi?.failed(callback, ex.message ?: "Error")
            }
        }
    }

    @JavascriptInterface
    fun terminalSale(callback: String, amount: Int) {
        GlobalScope.launch(Dispatchers.Default) {
            try {
                log.d { "doExecute before" }
                val result: PosTerminalResult? = kvm.disableIdleLock {
                    // amount is passed to the terminal unchanged, without any range check in this
                    // method.
                    kvm.pos?.sale(amount)
                }
                log.d { "doExecute after =$result" }
                val encoded = URLEncoder.encode(
                    _json.encodeToString(PosTerminalResult.serializer().nullable, result),
                    StandardCharsets.UTF_8.toString()
                )
                log.d { "doExecute encoded =$encoded" }
                jsApi?.success(callback, encoded)
            } catch (ex: Exception) {
                jsApi?.failed(callback, ex.message ?: "Error")
            }
        }
    }

    @JavascriptInterface
    fun terminalCancel(callback: String, amount: Int, rrn: String, authCode: String) {
        GlobalScope.launch(Dispatchers.Default) {
            try {
                log.d { "doExecute before" }
                val result: PosTerminalResult? = kvm.disableIdleLock {
                    // amount, rrn and authCode go to the terminal unchanged; a missing terminal
                    // yields the JSON text null.
                    kvm.pos?.cancelSale(amount, rrn, authCode)
                }
                log.d { "doExecute after =$result" }
                val encoded = URLEncoder.encode(
                    _json.encodeToString(PosTerminalResult.serializer().nullable, result),
                    StandardCharsets.UTF_8.toString()
                )
                log.d { "doExecute encoded =$encoded" }
                jsApi?.success(callback, encoded)
            } catch (ex: Exception) {
                jsApi?.failed(callback, ex.message ?: "Error")
            }
        }
    }

    @JavascriptInterface
    fun terminalReturn(callback: String, amount: Int, rrn: String, authCode: String) {
        GlobalScope.launch(Dispatchers.Default) {
            try {
                log.d { "doExecute before" }
                val result: PosTerminalResult? = kvm.disableIdleLock {
                    // Same shape as terminalCancel, but calls returnSale with the same three
                    // arguments in the same order.
                    kvm.pos?.returnSale(amount, rrn, authCode)
                }
                log.d { "doExecute after =$result" }
                val encoded = URLEncoder.encode(
                    _json.encodeToString(PosTerminalResult.serializer().nullable, result),
                    StandardCharsets.UTF_8.toString()
                )
                log.d { "doExecute encoded =$encoded" }
                jsApi?.success(callback, encoded)
            } catch (ex: Exception) {
                jsApi?.failed(callback, ex.message ?: "Error")
            }
        }
    }
}
