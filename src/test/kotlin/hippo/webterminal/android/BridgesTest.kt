package hippo.webterminal.android

import android.webkit.WebView
import hippo.webterminal.android.apis.ParkingMeterApi
import hippo.webterminal.android.apis.PaymentApi
import hippo.webterminal.android.apis.ScanApi
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's calls to the bridges that WebScreen registers, answered through the page's callbacks. */
@RunWith(RobolectricTestRunner::class)
class BridgesTest {
    private fun <T> WebView.bridge(name: String): T {
        @Suppress("UNCHECKED_CAST")
        return shadowOf(this).getJavascriptInterface("_$name") as T
    }

    @Test
    fun parkingMeterApiGivesTheTerminalConfigAndOpensSettings() {
        saveConfig(Config(terminal = TerminalConfig("T-17", "token with spaces")))
        val activity = launchMainActivity()
        val webView = activity.webView()
        val api = webView.bridge<ParkingMeterApi>("ParkingMeterApi")

        // A name as the page's wrapper makes it; the reply looks it up on window, as data.
        val callback = "_callback_ParkingMeterApi_getTerminalConfig_1765843200000_0.42"
        api.getTerminalConfig(callback)
        assertEquals(null to """{"TerminalId":"T-17","AuthToken":"token with spaces"}""", webView.awaitCallback(callback))

        api.openSettings("settings", 7000)
        assertEquals(null to "{}", webView.awaitCallback("settings"))
        val kvm = activity.kioskViewModel()
        assertEquals(Mode.Settings, kvm.mode.value)
        // The given idle timeout, in milliseconds, replaces settings.defaultIdleTimeoutSec (60).
        idleMain(6_500)
        assertEquals(Mode.Settings, kvm.mode.value)
        idleMain(600)
        assertEquals(Mode.Lock, kvm.mode.value)
    }

    @Test
    fun paymentApiRunsEachOperationThroughTheConfiguredDriver() {
        saveConfig(Config(pos = PosConfig(test = PosTestConfig(isAvailable = true))))
        val webView = launchMainActivity().webView()
        val api = webView.bridge<PaymentApi>("PaymentApi")

        api.terminalState("state")
        assertEquals(null to """{"Driver":"test","IsAvailable":true}""", webView.awaitCallback("state"))

        api.terminalSale("sale", 100)
        val sale = JSONObject(webView.awaitCallback("sale").second!!)
        assertEquals(1, sale.getInt("Code"))
        assertTrue(sale.getBoolean("IsSuccess"))
        assertEquals(32, sale.getJSONObject("Data").getString("RRN").length)

        for ((callback, call) in listOf<Pair<String, (String) -> Unit>>(
            "cancel" to { api.terminalCancel(it, 100, "rrn", "auth") },
            "return" to { api.terminalReturn(it, 100, "rrn", "auth") },
            "closeDay" to { api.terminalCloseDay(it) },
        )) {
            call(callback)
            val result = JSONObject(webView.awaitCallback(callback).second!!)
            assertTrue(callback, result.getBoolean("IsSuccess"))
            assertEquals(callback, "Тестовый чек\r\nВ две строки", result.getJSONArray("Cheques").getString(0))
        }

        api.terminalAbort("abort")
        assertEquals(null to "false", webView.awaitCallback("abort"))
    }

    @Test
    fun scanApiScansThroughTheConfiguredScannerAndReportsItsFailure() {
        saveConfig(Config(codeScanner = CodeScannerConfig(test = CodeScannerTestConfig(isAvailable = true, scanResult = "4600000000001"))))
        val activity = launchMainActivity()
        val webView = activity.webView()
        val api = webView.bridge<ScanApi>("ScanApi")

        api.state("state")
        assertEquals(null to """{"Driver":"test","IsAvailable":true}""", webView.awaitCallback("state"))
        api.scan("scan", 10_000)
        assertEquals(
            null to """{"status":"success","message":"Success","data":"4600000000001","exception":null}""",
            webView.awaitCallback("scan"),
        )
        api.cancel("cancel")
        assertEquals(null to "false", webView.awaitCallback("cancel"))

        // An unavailable scanner throws, and the page's promise is rejected with the message.
        val kvm = activity.kioskViewModel()
        kvm.updateConfig(Config(codeScanner = CodeScannerConfig(test = CodeScannerTestConfig(isAvailable = false))))
        idleMain(100)
        api.scan("failing", 10_000)
        assertEquals("not available" to null, webView.awaitCallback("failing"))
    }
}
