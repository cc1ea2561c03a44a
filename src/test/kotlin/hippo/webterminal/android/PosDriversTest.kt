package hippo.webterminal.android

import android.app.Activity
import android.content.Intent
import dcservice.DcService
import ru.galtatra.opensdk.installTerminalApp
import hippo.webterminal.android.apis.PaymentApi
import hippo.webterminal.android.devices.pos.PosDC
import hippo.webterminal.android.devices.pos.PosOpenSdk
import hippo.webterminal.android.devices.pos.PosTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PosDriversTest {
    private fun payment(activity: MainActivity) = shadowOf(activity.webView()).getJavascriptInterface("_PaymentApi") as PaymentApi

    private fun MainActivity.call(callback: String, call: (PaymentApi) -> Unit): JSONObject {
        call(payment(this))
        return JSONObject(webView().awaitCallback(callback).second!!)
    }

    @Test
    fun testDriverFollowsItsConfigFlags() = runBlocking {
        saveConfig(Config(pos = PosConfig(test = PosTestConfig(errorOnSale = true, errorOnReturn = true, errorOnReport = true))))
        val pos = launchMainActivity().kioskViewModel().pos as PosTest
        assertFalse(pos.state().IsAvailable)
        for (result in listOf(pos.sale(100), pos.cancelSale(100), pos.returnSale(100), pos.closeDay())) {
            assertEquals(99, result.Code)
            assertFalse(result.IsSuccess)
        }
    }

    @Test
    fun dcDriverPaysCancelsReturnsAndClosesDayThroughTheDcService() = DcService().use {
        saveConfig(Config(pos = PosConfig(type = PosType.DC, dc = PosDCConfig(terminalId = "T-9"))))
        val activity = launchMainActivity()
        assertTrue(activity.call("state") { it.terminalState("state") }.getBoolean("IsAvailable"))

        val sale = activity.call("sale") { it.terminalSale("sale", 1500) }
        assertEquals(1, sale.getInt("Code"))
        assertTrue(sale.getBoolean("IsSuccess"))
        assertEquals("T-9", sale.getJSONObject("Data").getString("TerminalID"))
        val rrn = sale.getString("RRN")
        val authCode = sale.getString("AuthCode")

        val partReturn = activity.call("return") { it.terminalReturn("return", 500, rrn, authCode) }
        assertTrue(partReturn.getBoolean("IsSuccess"))
        val cancel = activity.call("cancel") { it.terminalCancel("cancel", 1500, rrn, authCode) }
        assertTrue(cancel.getBoolean("IsSuccess"))
        assertEquals(rrn, cancel.getString("RRN"))
        // The sale is gone once cancelled.
        val again = activity.call("again") { it.terminalCancel("again", 1500, rrn, authCode) }
        assertEquals(DcService.DECLINED, again.getInt("Code"))
        assertFalse(again.getBoolean("IsSuccess"))

        assertTrue(activity.call("closeDay") { it.terminalCloseDay("closeDay") }.getBoolean("IsSuccess"))
    }

    @Test
    fun dcResultRules() = runBlocking {
        val pos = PosDC(PosDCConfig())
        // No service: no reply, no status, no errorcode.
        assertEquals(-1, pos.sale(100).Code)
        DcService(hostOnline = false).use {
            val offline = pos.sale(100)
            assertEquals(DcService.APPROVED_OFFLINE, offline.Code)
            assertTrue(offline.IsSuccess)
            assertFalse(pos.sale(0).IsSuccess)
            // The values travel escaped and come back as they were.
            val odd = pos.cancelSale(100, "<1&2>", "a'\"b")
            assertEquals(DcService.DECLINED, odd.Code)
            assertEquals("<1&2>", odd.RRN)
            assertEquals("a'\"b", odd.AuthCode)
            // A reply without status gives its errorcode.
            val unsupported = PosDC(PosDCConfig(currencyCode = "840")).sale(100)
            assertEquals(3, unsupported.Code)
            assertFalse(unsupported.IsSuccess)
        }
        // A reply that breaks off in its body ends like no reply.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("<response>${"0".repeat(10_000)}</response>")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
            server.start(9015)
            val brokenOff = CoroutineScope(Dispatchers.IO).async { pos.sale(100) }
            assertEquals(-1, withTimeoutOrNull(10_000) { brokenOff.await() }?.Code)
        }
    }

    @Test
    fun dcAbortEndsTheRequestInFlight() = runBlocking {
        DcService(cardWaitMs = 30_000).use {
            val pos = PosDC(PosDCConfig(terminalId = "T-9"))
            assertFalse(pos.abort())
            val sale = async(Dispatchers.IO) { pos.sale(100) }
            delay(500)
            assertTrue(pos.abort())
            assertEquals(-2, sale.await().Code)
            assertFalse(pos.abort())
        }
    }

    /** Answers the request the app started the terminal app with, as that app would. */
    private fun MainActivity.terminalAppReplies(vararg fields: Pair<String, Any>): Intent {
        waitUntil { shadowOf(this).peekNextStartedActivityForResult() != null }
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(100, started.requestCode)
        val request = started.intent
        val reply = Intent().putExtra("command_type", request.getIntExtra("command_type", 0))
        for ((key, value) in fields) if (value is Int) reply.putExtra(key, value) else reply.putExtra(key, value as String)
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, reply)
        return request
    }

    @Test
    fun openSdkDriverRunsEachOperationThroughTheTerminalApp() {
        installTerminalApp()
        saveConfig(Config(pos = PosConfig(type = PosType.OpenSDK)))
        val activity = launchMainActivity()
        val approved = arrayOf<Pair<String, Any>>("response_code" to 0, "response_ref_no" to "RRN-1", "response_auth_code" to "A-1")

        payment(activity).terminalSale("sale", 1500)
        val saleRequest = activity.terminalAppReplies(*approved)
        assertEquals(2, saleRequest.getIntExtra("command_type", 0))
        assertEquals(1500L, saleRequest.getLongExtra("request_amount", 0))
        assertEquals("643", saleRequest.getStringExtra("currency_code"))
        assertEquals(appContext.packageName, saleRequest.getStringExtra("app_package"))
        val sale = JSONObject(activity.webView().awaitCallback("sale").second!!)
        assertTrue(sale.getBoolean("IsSuccess"))
        assertEquals("RRN-1", sale.getString("RRN"))
        assertEquals("A-1", sale.getString("AuthCode"))

        payment(activity).terminalCancel("cancel", 1500, "RRN-1", "A-1")
        val cancelRequest = activity.terminalAppReplies(*approved)
        assertEquals(3, cancelRequest.getIntExtra("command_type", 0))
        assertEquals("RRN-1", cancelRequest.getStringExtra("request_org_ref_no"))
        assertTrue(JSONObject(activity.webView().awaitCallback("cancel").second!!).getBoolean("IsSuccess"))

        payment(activity).terminalReturn("return", 500, "RRN-1", "A-1")
        assertEquals(4, activity.terminalAppReplies("response_code" to 51).getIntExtra("command_type", 0))
        val declined = JSONObject(activity.webView().awaitCallback("return").second!!)
        assertEquals(51, declined.getInt("Code"))
        assertFalse(declined.getBoolean("IsSuccess"))

        payment(activity).terminalCloseDay("closeDay")
        assertEquals(5, activity.terminalAppReplies(*approved).getIntExtra("command_type", 0))
        assertTrue(JSONObject(activity.webView().awaitCallback("closeDay").second!!).getBoolean("IsSuccess"))
    }

    @Test
    fun openSdkEndsInMinusOneWithoutAppActivityOrReply() = runBlocking {
        saveConfig(Config(pos = PosConfig(type = PosType.OpenSDK)))
        val activity = launchMainActivity()
        val pos = activity.kioskViewModel().pos as PosOpenSdk
        // No terminal app installed.
        assertEquals(-1, pos.sale(100).Code)
        assertEquals(-1, PosOpenSdk(PosOpenSDKConfig()) { null }.sale(100).Code)

        installTerminalApp()
        val sale = async(Dispatchers.Default) { pos.sale(100) }
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals(-1, sale.await().Code)
    }
}
