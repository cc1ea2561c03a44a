/*
 * Exposes two methods that page JavaScript can call through the WebView bridge. Each one launches
 * a coroutine, builds a result, encodes it to JSON with _json and then URL-encodes it. The outcome
 * goes to jsApi as success or failure, keyed by the callback string the page supplied.
 * getTerminalConfig reads the terminal id and token from kvm.config. openSettings switches to the
 * main thread to call kvm.settings.
 */
package hippo.webterminal.android.apis

import android.webkit.JavascriptInterface
import hippo.webterminal.android.KioskViewModel
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

class ParkingMeterApi(val kvm: KioskViewModel) : JsApiBase() {

    @JavascriptInterface
    fun getTerminalConfig(callback: String) {

        // The bridge call returns at once, so the page gets the result only through the callback.
        GlobalScope.launch(Dispatchers.Default) {

            try {

                log.d { "doExecute before" }

                log.d { "getTerminalConfig terminalId=${kvm.config.value.terminal.terminalId}" }

                val conf = TerminalConfigResult(
                    kvm.config.value.terminal.terminalId,
                    kvm.config.value.terminal.authToken
                )

                // Logs a copy with the token masked, which keeps the token out of the log.
                log.d { "doExecute after =${conf.copy(AuthToken = "***")}" }

                val json = _json.encodeToString(conf)
                // After URL encoding, a space becomes "+" and a quote becomes %22, so the page
                // must decode the value before parsing it.
                val encodedJson = URLEncoder.encode(json, StandardCharsets.UTF_8.toString())

                log.d { "doExecute encoded, length=${encodedJson.length}" }

                jsApi?.success(callback, encodedJson)

            } catch (exc: Exception) {

                // Any exception, including one thrown while reading the config, reaches the page
                // as a failure; a null message becomes "Error".
                jsApi?.failed(callback, exc.message ?: "Error")

            }

        }
    }

    @JavascriptInterface
    fun openSettings(callback: String, idleTimeoutMs: Int) {

        GlobalScope.launch(Dispatchers.Default) {

            try {

                log.d { "doExecute before" }

                // A non-positive timeout is passed on as no timeout; settings takes seconds.
                val result = withContext(Dispatchers.Main) {
                    // This is integer division, so 1500 ms gives 1 second and 999 ms gives 0.
                    kvm.settings(if (idleTimeoutMs <= 0) null else idleTimeoutMs / 1000)
                }

                log.d { "doExecute after =$result" }

                val json =
                    _json.encodeToString(result)
                val encodedJson = URLEncoder.encode(json, StandardCharsets.UTF_8.toString())

                log.d { "doExecute encoded =$encodedJson" }

                jsApi?.success(callback, encodedJson)

            } catch (exc: Exception) {

                jsApi?.failed(callback, exc.message ?: "Error")

            }

        }
    }
}
