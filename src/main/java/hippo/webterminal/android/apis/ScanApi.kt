/*
 * Exposes barcode scanner control to page JavaScript through three bridge methods that share one
 * pattern. Each call returns at once and does its work in a background coroutine. The scanner call
 * runs inside kvm.disableIdleLock, and that block's value becomes the result. The result is
 * encoded as JSON, then URL-encoded as UTF-8, and handed back through jsApi under the caller's
 * callback name. Any exception goes back through failed instead.
 */
package hippo.webterminal.android.apis

import android.webkit.JavascriptInterface
import hippo.webterminal.android.KioskViewModel
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

class ScanApi(val kvm: KioskViewModel) : JsApiBase() {

    @JavascriptInterface
    fun state(callback: String) {
        // GlobalScope keeps the coroutine running independently of any caller lifecycle, so the
        // JavaScript bridge thread is never blocked waiting on the scanner.
        GlobalScope.launch(Dispatchers.Default) {
            try {
                log.d { "doExecute before" }
                val result = kvm.disableIdleLock {
                    // With no codeScanner the result is null, which is encoded as the JSON text
                    // null.
                    kvm.codeScanner?.state()
                }
                log.d { "doExecute after =$result" }
                // URL-encoding escapes quotes and turns spaces into plus signs, so the JSON "a b"
                // is sent as %22a+b%22.
                val encoded = URLEncoder.encode(_json.encodeToString(result), StandardCharsets.UTF_8.toString())
                log.d { "doExecute encoded =$encoded" }
                // When jsApi is null, neither success nor failure reaches the page, so the
                // callback never fires.
                jsApi?.success(callback, encoded)
            } catch (ex: Exception) {
                // An exception without a message is reported as the text Error.
                jsApi?.failed(callback, ex.message ?: "Error")
            }
        }
    }

    @JavascriptInterface
    fun scan(callback: String, timeout: Int) {
        GlobalScope.launch(Dispatchers.Default) {
            try {
                log.d { "doExecute before" }
                val result = kvm.disableIdleLock {
                    // A non-positive timeout is passed on as no timeout
                    kvm.codeScanner?.scan(timeout.takeIf { it > 0 })
                }
                log.d { "doExecute after =$result" }
                val encoded = URLEncoder.encode(_json.encodeToString(result), StandardCharsets.UTF_8.toString())
                log.d { "doExecute encoded =$encoded" }
                jsApi?.success(callback, encoded)
            } catch (ex: Exception) {
                jsApi?.failed(callback, ex.message ?: "Error")
            }
        }
    }

    @JavascriptInterface
    fun cancel(callback: String) {
        GlobalScope.launch(Dispatchers.Default) {
            try {
                log.d { "doExecute before" }
                val result = kvm.disableIdleLock {
                    // Unlike state and scan, a missing scanner yields false here rather than null.
                    kvm.codeScanner?.cancel() ?: false
                }
                log.d { "doExecute after =$result" }
                val encoded = URLEncoder.encode(_json.encodeToString(result), StandardCharsets.UTF_8.toString())
                log.d { "doExecute encoded =$encoded" }
                jsApi?.success(callback, encoded)
            } catch (ex: Exception) {
                jsApi?.failed(callback, ex.message ?: "Error")
            }
        }
    }
}
