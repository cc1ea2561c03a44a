/*
 * Base for API objects that run a suspend call on a background coroutine and report the outcome to
 * a JsApi under a callback name; setJsApi must be called first, otherwise jsApi is null and
 * results are dropped.
 */
package hippo.webterminal.android.apis

import co.touchlab.kermit.Logger
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

abstract class JsApiBase {
    /**
     * The identity hash in the tag tells log lines from separate instances apart.
     */
    protected var log =  Logger.withTag("${JsApiBase::class.simpleName}(${System.identityHashCode(this)})")
    private var _jsApi: JsApi? = null
    protected val jsApi: JsApi?
        get() = _jsApi

    fun setJsApi(api: JsApi) {
        _jsApi = api
    }

    // Runs the call, then hands the URL-encoded JSON result (or the error message) to the JS callback
    protected inline fun <reified T: Any> doExecute(callback: String, noinline call:suspend ()->T) {
        // GlobalScope ties the work to no owner, so nothing cancels it.
        GlobalScope.launch(Dispatchers.Default) {
            try {
                log.d("doExecute before")
                val data = call()
                log.d("doExecute after =$data")
                val json = getJson()
                // serializer<T>() needs the reified T, which is why doExecute is inline.
                val encoded = json.encodeToString(json.serializersModule.serializer<T>(), data)
                val urlEncoded = URLEncoder.encode(encoded, StandardCharsets.UTF_8.toString())
                log.d("doExecute encoded =$urlEncoded")
                jsApi?.success(callback, urlEncoded)
            } catch (e: Exception) {
                // Failures from the call, encoding or URL encoding all land here; a null message
                // becomes "Error".
                jsApi?.failed(callback, e.message?:"Error")
            }
        }
    }

    companion object {
        /**
         * Unknown keys are ignored when decoding, and default-valued properties are still written
         * when encoding.
         */
        internal val _json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
        fun getJson(): Json {
            return _json
        }
    }
}
