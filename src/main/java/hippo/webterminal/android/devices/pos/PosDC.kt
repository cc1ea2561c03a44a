/*
 * Drives a payment terminal through a local HTTP service on port 9015. Each public operation
 * becomes an XML request with numbered fields, posted in windows-1251, and the XML reply is
 * flattened into a map and turned into a PosTerminalResult. operation builds the request,
 * makeRequest suspends until the single HTTP reply arrives, and parseXmlToMap, with its fallback
 * parser, reads the answer. The _hasRequest flag is the state shared between the request path and
 * abort: it is true while makeRequest waits, and abort sends a separate cancel command only then.
 * close blocks on abort.
 */
package hippo.webterminal.android.devices.pos

import co.touchlab.kermit.Logger

import hippo.webterminal.android.PosDCConfig

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMResult
import javax.xml.transform.stream.StreamSource

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

class PosDC(private val config: PosDCConfig) : IPosTerminal {

    /**
     * The tag includes the identity hash so that log lines from two instances can be told apart.
     */
    internal val log = Logger.withTag("${this::class.simpleName}(${System.identityHashCode(this)})")
    private val _client: OkHttpClient
    /**
     * makeRequest sets this for the whole wait and clears it in its finally block, and abort reads
     * it to decide whether a cancel is worth sending.
     */
    private var _hasRequest = false

    init {
        // A read timeout of zero lets a call wait for its reply with no limit, so abort is the way
        // to end such a wait early.
        _client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.SECONDS) // infinite read timeout
            .build()
    }

    override suspend fun state(): PosTerminalState {
        log.d { "state" }
        // Operation 26 carries no amount, and its success flag becomes the reported state. Any
        // failure, including an unreachable service, yields false.
        val res = operation(26)
        return PosTerminalState("DC", res.IsSuccess)
    }

    override suspend fun abort(): Boolean {

        log.d { "abort" }

        // With no request in flight there is nothing to cancel, so no command is sent and false is
        // returned.
        if (!_hasRequest) {
            return false
        }
        // A failed cancel call is logged with its cause and rethrown as a plain RuntimeException,
        // so callers, close included, see the failure.
        try {
            cancelRequest()
        } catch (ex: Exception) {
            log.e(ex) { "abort" }
            throw RuntimeException("Abort failed")
        }
        return true
    }

    override suspend fun closeDay(): PosTerminalResult {
        log.d { "closeDay" }
        return operation(59)
    }

    override suspend fun sale(amount: Int): PosTerminalResult {
        log.d { "sale amount=$amount" }
        return operation(1, amount)
    }

    override suspend fun returnSale(
        amount: Int,
        rrn: String?,
        authCode: String?
    ): PosTerminalResult {
        log.d { "returnSale amount=$amount rrn=$rrn authCode=$authCode" }
        return operation(29, amount, rrn, authCode)
    }

    override suspend fun cancelSale(
        amount: Int,
        rrn: String?,
        authCode: String?
    ): PosTerminalResult {
        log.d { "cancelSale amount=$amount rrn=$rrn authCode=$authCode" }
        return operation(4, amount, rrn, authCode)
    }

    override fun close() {
        log.d { "close" }
        // runBlocking holds the calling thread until the cancel command is answered or fails, and
        // an exception from abort propagates out of close.
        runBlocking {
            abort()
        }
    }

    private suspend fun operation(
        operationType: Int,
        amount: Int? = null,
        rrn: String? = null,
        authCode: String? = null,
        submode: Int? = null
    ): PosTerminalResult {

        // Numeric values are written as they are, the free-text rrn and authCode pass through
        // escapeXml, and an empty terminalId omits that field. Example: sale(1500) with an empty
        // terminalId sends only the operation, currency and amount fields.
        val requestXml = buildString {
            appendLine("""<?xml version="1.0" encoding="windows-1251"?>""")
            appendLine("<request>")
            appendLine("""<field id="${FieldId.OPER_ID.str()}">$operationType</field>""")
            appendLine("""<field id="${FieldId.TRX_CURRENCY_CODE.str()}">${config.currencyCode}</field>""")

            if (config.terminalId.isNotEmpty()) {
                appendLine("""<field id="${FieldId.TERMINAL_ID.str()}">${config.terminalId}</field>""")
            }
            if (amount != null) {
                appendLine("""<field id="${FieldId.TRX_AMOUNT.str()}">$amount</field>""")
            }
            if (rrn != null) {
                appendLine("""<field id="${FieldId.RRN.str()}">${escapeXml(rrn)}</field>""")
            }
            if (authCode != null) {
                appendLine("""<field id="${FieldId.AUTH_CODE.str()}">${escapeXml(authCode)}</field>""")
            }
            if (submode != null) {
                appendLine("""<field id="${FieldId.CMD_MODE2.str()}">$submode</field>""")
            }
            appendLine("</request>")
        }

        // Every exception below, whether from the HTTP call or from the parser, becomes code -1
        // with IsSuccess false.
        try {
            log.d { "Make request with \r\n${requestXml}" }
            val response = makeRequest(requestXml)
            log.d { "Response \r\n${response}" }
            val mapped = parseXmlToMap(response)
            log.d { "Response mapped \r\n${mapped}" }
            // When the status is missing or is not an integer, the branch below runs. It uses the
            // reply's errorcode element if that parses as an integer, and -1 otherwise.
            val transactionStatus = mapped[FieldId.TRX_STATUS.str()]?.toIntOrNull()
            if (transactionStatus == null) {
                // если нет кода трасакции - значит какая-то внутренняя ошибка
                return PosTerminalResult(
                    mapped["errorcode"]?.toIntOrNull() ?: -1, IsSuccess = false
                )
            }
            // Only the two approved statuses count as success, and any other status is returned as
            // the Code with IsSuccess false.
            val success =
                transactionStatus == DCStatus.APPROVED.value || transactionStatus == DCStatus.APPROVED_OFFLINE.value
            val rrn = mapped[FieldId.RRN.str()]
            val authCode = mapped[FieldId.AUTH_CODE.str()]

            // Data always holds all seven keys, using empty strings for fields the reply lacked,
            // while RRN and AuthCode stay null when they are absent.
            return PosTerminalResult(
                Code = transactionStatus,
                IsSuccess = success,
                Data = mapOf(
                    "AuthCode" to (mapped[FieldId.AUTH_CODE.str()] ?: ""),
                    "DateTimeHost" to (mapped[FieldId.TRX_DATE_TIME_HOST.str()] ?: ""),
                    "TrxID" to (mapped[FieldId.TRX_ID.str()] ?: ""),
                    "TextResponse" to (mapped[FieldId.ADD_RESPONSE_DATA.str()] ?: ""),
                    "RRN" to (mapped[FieldId.RRN.str()] ?: ""),
                    "TerminalID" to (mapped[FieldId.TERMINAL_ID.str()] ?: ""),
                    "ResponseCodeHost" to (mapped[FieldId.RESPONSE_CODE.str()] ?: "")
                ),
                RRN = rrn,
                AuthCode = authCode,
            )
        } catch (ex: Exception) {
            log.e(ex) { "makeRequest" }
            return PosTerminalResult(-1, IsSuccess = false)
        }
    }

    // экранирование спецсимволов XML в значениях полей запроса
    private fun escapeXml(value: String): String =
        value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")

    /**
     * Posts one request and suspends until OkHttp reports a reply or a failure on its own thread.
     * The body is encoded in windows-1251 because that charset is named in its media type.
     */
    private suspend fun makeRequest(xmlBody: String): String {
        log.d { "makeRequest" }
        // The flag is set before the call is sent and cleared in finally, whether the coroutine
        // resumed normally or with an exception.
        _hasRequest = true
        try {
            log.d { "makeRequest suspended" }
            val req = Request.Builder()
                .url("http://localhost:9015")
                .header("User-Agent", "hippo.webterminal.android")
                .addHeader("Accept", "text/xml")
                .addHeader("Content-Type", "text/xml; charset=windows-1251")
                .post(xmlBody.toRequestBody("text/xml; charset=windows-1251".toMediaType()))
                .build()
            val call = _client.newCall(req)
            log.d { "makeRequest enqueue" }
            // suspendCoroutine bridges the enqueue callback, and whichever callback OkHttp invokes
            // resumes the coroutine with the body text or the IOException.
            return suspendCoroutine { continuation ->
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        log.d { "makeRequest onFailure ${e}" }
                        try {
                            // Resuming an already resumed continuation throws, so the catch logs
                            // that error instead of letting it escape onto the OkHttp thread.
                            continuation.resumeWithException(e)
                        } catch (ex: Exception) {
                            log.e(ex) { "makeRequest onFailure" }
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        log.d { "makeRequest onResponse" }
                        // Any HTTP status is treated as a terminal reply. A missing body becomes
                        // the empty string, which the XML parser rejects, so operation then
                        // returns code -1. A body that breaks off fails the call like onFailure.
                        val responseData = try {
                            response.body?.string() ?: ""
                        } catch (e: IOException) {
                            return onFailure(call, e)
                        }
                        log.d { "makeRequest onResponse body=${responseData}" }
                        try {
                            continuation.resume(responseData)
                        } catch (ex: Exception) {
                            log.e(ex) { "makeRequest onResponse" }
                        }
                    }
                })
            }
        } finally {
            log.d { "makeRequest finally" }
            _hasRequest = false
        }
    }

    private suspend fun cancelRequest() {
        return withContext(Dispatchers.IO) {
            // Suspends on Dispatchers.IO until the service answers the closeOpenConnection command
            // for this terminalId. The reply body is read only to log it, and a failure resumes
            // with the IOException that abort wraps.
            suspendCoroutine { continuation ->
                log.d { "cancelRequest" }
                val req = Request.Builder()
                    .url("http://localhost:9015/command/closeOpenConnection?TerminalId=${config.terminalId}")
                    .header("User-Agent", "hippo.webterminal.android")
                    .post("".toRequestBody("text/xml; charset=windows-1251".toMediaType()))
                    .build()

                _client.newCall(req).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        log.d { "cancelRequest onFailure ${e}" }
                        continuation.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        log.d { "cancelRequest onResponse" }
                        val body = try {
                            response.body?.string() ?: ""
                        } catch (e: IOException) {
                            return onFailure(call, e)
                        }
                        log.d { "cancelRequest onResponse body=${body}" }
                        continuation.resume(Unit)
                    }
                })
            }
        }
    }

    /**
     * Re-encodes the text to bytes in the given charset so the fallback parser can decode them
     * with that same charset. Characters the charset cannot represent become replacement bytes.
     */
    private fun parseXmlToMap(xml: String, encoding: String = "windows-1251"): Map<String, String> {
        val cs = Charset.forName(encoding)
        val bytes = xml.toByteArray(cs)
        val doc = parseXmlRobust(ByteArrayInputStream(bytes), cs)

        val root = doc.documentElement
        val map = mutableMapOf<String, String>()
        val children = root.childNodes
        // Only direct children of the root are read, so nested elements count only through their
        // parent's textContent, and a repeated key keeps the last value.
        for (i in 0 until children.length) {
            val node = children.item(i)
            if (node.nodeType == Node.ELEMENT_NODE) {
                val element = node as Element
                // getAttribute returns an empty string when id is absent, which fails toIntOrNull
                // and falls back to the tag name. Numeric ids are normalised, so id "05" becomes
                // the key "5".
                val key = element.getAttribute("id")?.toIntOrNull()?.toString()
                    ?: element.tagName // если нет id, берем имя тега
                val value = element.textContent // удобно извлекать <response>text</response>
                map[key] = value
            }
        }
        return map
    }

    /**
     * Parses with a default DocumentBuilder first and, on an IOException or SAXException, rewinds
     * and retries through parseViaTransformer. An error there propagates to the catch in
     * operation.
     */
    private fun parseXmlRobust(input: InputStream, charset: Charset): Document {
        val dbf = DocumentBuilderFactory.newInstance()
        val db = dbf.newDocumentBuilder()

        // Попытка 1: напрямую парсим потоком
        return try {
            db.parse(input)
        } catch (e1: java.io.IOException) {
            // если разбор не удался — читаем заново, но через StreamSource + Transformer -> DOM
            input.reset()
            parseViaTransformer(input, dbf, charset)
        } catch (e2: org.xml.sax.SAXException) {
            input.reset()
            parseViaTransformer(input, dbf, charset)
        }
    }

    /**
     * An identity Transformer copies the source into a new empty Document. Because the source is a
     * Reader built with the given charset, any encoding declared in the text does not decide how
     * the bytes are decoded.
     */
    private fun parseViaTransformer(
        input: InputStream,
        factory: DocumentBuilderFactory,
        charset: Charset
    ): Document {
        val doc = factory.newDocumentBuilder().newDocument()
        val reader = java.io.InputStreamReader(input, charset)
        val src = StreamSource(reader)
        val dom = DOMResult(doc)
        val t = TransformerFactory.newInstance().newTransformer()
        // стандартно ставят свойство encoding, но читать реально в правильной кодировке уже сделали
        t.setOutputProperty(OutputKeys.ENCODING, charset.name())
        t.transform(src, dom)
        return doc
    }
}
