// Stand-in for the DC service, the local program that drives the bank card terminal and that PosDC
// talks to over HTTP on localhost:9015. No card terminal or bank host is behind it: it keeps its own
// journal of approved sales and answers each XML request with the protocol's fields computed from
// the request. A sale waits cardWaitMs for the "card" first; /command/closeOpenConnection ends that
// wait with an error reply. With hostOnline false, sales are approved offline.
package dcservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Serves every path on the loopback address from a cached thread pool: the XML body's field
 * elements become an id-to-text map, field 4 must be 643, and field 25 picks the operation, whose
 * reply is built by response and sent in windows-1251. Sales get an RRN from a rising counter and
 * a random six-digit auth code, and cancels and returns must quote both in fields 14 and 13. The
 * journal and counters change under the instance lock, and only the latest sale's latch is kept
 * for closeOpenConnection.
 */
class DcService(
    port: Int = 9015,
    private val cardWaitMs: Long = 0,
    private val hostOnline: Boolean = true,
    private val terminalId: String = "00000001",
) : Closeable {
    private class Sale(val amount: Long, val authCode: String)

    private val charset = Charset.forName("windows-1251")
    private val journal = mutableMapOf<String, Sale>()
    private var lastRrn = 100000000000L
    private var lastTrxId = 0
    @Volatile private var openRequest: CountDownLatch? = null
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/command/closeOpenConnection") { exchange ->
            openRequest?.countDown()
            reply(exchange, "<response><result>0</result></response>")
        }
        createContext("/") { exchange -> reply(exchange, answer(fields(exchange))) }
        start()
    }

    override fun close() = server.stop(0)

    private fun fields(exchange: HttpExchange): Map<Int, String> {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.requestBody)
        val nodes = doc.documentElement.getElementsByTagName("field")
        return (0 until nodes.length).map { nodes.item(it) as Element }
            .associate { it.getAttribute("id").toInt() to it.textContent }
    }

    private fun reply(exchange: HttpExchange, body: String) {
        val bytes = """<?xml version="1.0" encoding="windows-1251"?>$body""".toByteArray(charset)
        exchange.responseHeaders.add("Content-Type", "text/xml; charset=windows-1251")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(code: Int, text: String) = "<response><errorcode>$code</errorcode><errortext>$text</errortext></response>"

    private fun answer(request: Map<Int, String>): String {
        if (request[4] != "643") return error(3, "Валюта не поддерживается")
        val amount = request[0]?.toLongOrNull() ?: 0
        return when (request[25]) {
            "26", "59" -> synchronized(this) {
                if (request[25] == "59") journal.clear()
                response(request, APPROVED, "00", "Одобрено")
            }
            "1" -> sale(request, amount)
            "4", "29" -> synchronized(this) {
                val sale = journal[request[14]]
                // A cancel gives back the whole sale, a return at most its amount.
                val matches = sale != null && sale.authCode == request[13] &&
                    (if (request[25] == "4") amount == sale.amount else amount in 1..sale.amount)
                if (!matches) return response(request, DECLINED, "12", "Операция не найдена", request[14], request[13])
                if (request[25] == "4") journal.remove(request[14])
                response(request, APPROVED, "00", "Одобрено", request[14], request[13])
            }
            else -> error(2, "Неизвестная операция ${request[25]}")
        }
    }

    private fun sale(request: Map<Int, String>, amount: Long): String {
        val card = CountDownLatch(1).also { openRequest = it }
        if (card.await(cardWaitMs, TimeUnit.MILLISECONDS)) return error(-2, "Операция прервана")
        openRequest = null
        if (amount <= 0) return response(request, DECLINED, "13", "Неверная сумма")
        if (!hostOnline) return response(request, APPROVED_OFFLINE, "Y1", "Одобрено офлайн")
        return synchronized(this) {
            val rrn = (++lastRrn).toString()
            val authCode = (100000..999999).random().toString()
            journal[rrn] = Sale(amount, authCode)
            response(request, APPROVED, "00", "Одобрено", rrn, authCode)
        }
    }

    private fun response(
        request: Map<Int, String>, status: Int, responseCode: String, text: String,
        rrn: String? = null, authCode: String? = null,
    ): String {
        val fields = mapOf(
            39 to status.toString(), 15 to responseCode, 19 to text, 14 to rrn, 13 to authCode,
            6 to SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date()),
            23 to synchronized(this) { (++lastTrxId).toString() },
            27 to (request[27] ?: terminalId), 25 to request[25], 0 to request[0],
        )
        return fields.entries.filter { it.value != null }.joinToString("", "<response>", "</response>") { (id, value) ->
            "<field id=\"$id\">${value!!.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}</field>"
        }
    }

    companion object {
        const val APPROVED = 1
        const val DECLINED = 16
        const val APPROVED_OFFLINE = 17
    }
}
