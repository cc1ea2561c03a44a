/*
 * Robolectric tests of the kiosk's web screen, driven through the shared test helpers: a tap on
 * the lock screen switches the view model's mode to Web, where the WebView shows a bundled asset
 * page with JavaScript bridges and a setup script injected at page start. The idle lock is checked
 * by its timing, 5 s after the last input, and bridge calls hold it off while they run. Errors fed
 * to the shadow's WebViewClient either show the error screen or, in lock mode, reload the page.
 * Browser config changes are checked in the WebView's settings and its static debugging switch,
 * and every other assertion reads the view model's mode, hasError or disabledIdleLock values.
 */
package hippo.webterminal.android

import android.net.Uri
import android.view.MotionEvent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import hippo.webterminal.android.apis.DebugJsApi
import hippo.webterminal.android.apis.InternalApi
import hippo.webterminal.android.apis.ParkingMeterApi
import hippo.webterminal.android.apis.PaymentApi
import hippo.webterminal.android.apis.ScanApi
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.CALLS_REAL_METHODS
import org.mockito.Mockito.atLeastOnce
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.never
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebSettings

@RunWith(RobolectricTestRunner::class)
class WebScreenTest {
    /**
     * The page every test expects the activity to load, and the URL that the fake requests below
     * report.
     */
    private val pageUrl = "file:///android_asset/test_page.html"

    /**
     * Starts a test on the page: launches the activity, taps past the lock screen and checks that
     * the mode is Web before handing the activity back.
     */
    private fun unlocked(): MainActivity {
        val activity = launchMainActivity()
        activity.tap()
        assertEquals(Mode.Web, activity.kioskViewModel().mode.value)
        return activity
    }

    /**
     * A minimal request for pageUrl; only isForMainFrame varies, since that is what decides
     * whether an error counts for the whole page.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(pageUrl)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A DNS failure, the error that both error tests feed to the WebViewClient.
     */
    private val hostNotFound = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun tapOnLockScreenShowsThePageWithItsBridges() {
        val webView = unlocked().webView()
        val shadow = shadowOf(webView)
        assertEquals(pageUrl, shadow.lastLoadedUrl)
        // Each bridge sits under an underscore name; the script injected at page start wraps it in
        // a window object without the underscore, as the PaymentApi checks below show.
        assertTrue(shadow.getJavascriptInterface("_ParkingMeterApi") is ParkingMeterApi)
        assertTrue(shadow.getJavascriptInterface("_ScanApi") is ScanApi)
        assertTrue(shadow.getJavascriptInterface("_PaymentApi") is PaymentApi)
        assertTrue(shadow.getJavascriptInterface("_InternalApi") is InternalApi)

        // Page start is fired by hand, since the shadow loads nothing; the setup script is then
        // the last JavaScript evaluated.
        shadow.webViewClient.onPageStarted(webView, pageUrl, null)
        val initJs = shadow.lastEvaluatedJavascript
        assertTrue(initJs, initJs.contains("window.PaymentApi = {}"))
        assertTrue(initJs, initJs.contains("window._PaymentApi.terminalSale(callback , arg1)"))

        (shadow.getJavascriptInterface("DebugJsApi") as DebugJsApi).logString("page-data", "from page")
        // The log is read from the external files dir, or from filesDir when
        // getExternalFilesDir(null) returns null, as it does when shared storage is unavailable.
        val log = File(appContext.getExternalFilesDir(null) ?: appContext.filesDir, "log.log")
        assertTrue(log.readText().contains("log (from page): page-data"))
    }

    @Test
    fun idleTimeLocksAndActivityInputRestartsTheTimer() {
        val activity = unlocked()
        // Worked timing: the touch at 4000 ms moves the lock to 9000 ms, so the mode is still Web
        // at 8000 ms and Lock by 9100 ms; without the restart it would have locked at 5000 ms.
        idleMain(4000)
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        idleMain(4000)
        assertEquals(Mode.Web, activity.kioskViewModel().mode.value)
        idleMain(1100)
        assertEquals(Mode.Lock, activity.kioskViewModel().mode.value)
    }

    @Test
    fun pageInteractionRestartsTheTimerAtMostTwiceASecond() {
        val activity = unlocked()
        val internalApi = shadowOf(activity.webView()).getJavascriptInterface("_InternalApi") as InternalApi
        idleMain(4000)
        internalApi.onUserInteraction() // lock moves to 9 s
        idleMain(300)
        internalApi.onUserInteraction() // within 500 ms of the last: dropped
        idleMain(4600)
        assertEquals(Mode.Web, activity.kioskViewModel().mode.value)
        // Now at 8900 ms, just before the 9000 ms lock; at 9100 ms the mode must be Lock, which
        // would fail had the call at 4300 ms moved the lock to 9300 ms.
        idleMain(200)
        assertEquals(Mode.Lock, activity.kioskViewModel().mode.value)
    }

    @Test
    fun noIdleLockWhileABridgeCallRuns() {
        // Saved before launch, so the activity starts with the test code scanner available and the
        // scan bridge call can run and answer.
        saveConfig(Config(codeScanner = CodeScannerConfig(test = CodeScannerTestConfig(isAvailable = true))))
        val activity = unlocked()
        val kvm = activity.kioskViewModel()
        val webView = activity.webView()
        (shadowOf(webView).getJavascriptInterface("_ScanApi") as ScanApi).scan("scanned", 0)
        // The bridge call is asynchronous; waiting for disabledIdleLock makes sure the call is
        // running before the clock moves.
        waitUntil { kvm.disabledIdleLock.value }
        // 20 s is four times the idle limit, yet the mode must stay Web throughout.
        idleMain(20_000)
        assertEquals(Mode.Web, kvm.mode.value)
        webView.awaitCallback("scanned")
        // Once the callback has run, the timer starts afresh from the end of the call: 5100 ms
        // later, just past the 5 s limit, the screen locks.
        idleMain(5100)
        assertEquals(Mode.Lock, kvm.mode.value)
    }

    @Test
    fun inputOnTheLockScreenWhileABridgeCallRunsStartsNoTimer() {
        val activity = launchMainActivity()
        val kvm = activity.kioskViewModel()
        val call = CompletableDeferred<Unit>()
        // The call runs on another dispatcher and holds the idle lock off until call is completed.
        CoroutineScope(Dispatchers.Default).launch { kvm.disableIdleLock { call.await() } }
        waitUntil { kvm.disabledIdleLock.value }
        // A timer started by the touch would rearm at once for as long as the call runs, and the
        // tap would come back only after the call ends.
        thread { Thread.sleep(3000); call.complete(Unit) }
        activity.tap()
        assertTrue(kvm.disabledIdleLock.value)
        // Ends the call when tap came back at once; if the thread got there first, complete
        // returns false and changes nothing.
        call.complete(Unit)
    }

    @Test
    fun mainFrameErrorShowsTheErrorScreenWhoseTapLocks() {
        val activity = unlocked()
        val kvm = activity.kioskViewModel()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        // An error in a subresource or subframe leaves the page as it is.
        client.onReceivedError(webView, request(mainFrame = false), hostNotFound)
        idleMain()
        assertFalse(kvm.hasError.value)
        client.onReceivedError(webView, request(mainFrame = true), hostNotFound)
        idleMain()
        assertTrue(kvm.hasError.value)

        // On the error screen a tap goes to the lock screen and clears the error, rather than
        // reaching the page.
        activity.tap()
        assertEquals(Mode.Lock, kvm.mode.value)
        assertFalse(kvm.hasError.value)
    }

    @Test
    fun inLockModeAFailedPageIsLoadedAgainAfterFiveSeconds() {
        val activity = launchMainActivity()
        val webView = activity.webView()
        // Loading about:blank first makes lastLoadedUrl differ from pageUrl, so the wait ends only
        // on the reload.
        webView.loadUrl("about:blank")
        val failedAt = System.currentTimeMillis()
        shadowOf(webView).webViewClient.onReceivedError(webView, request(mainFrame = true), hostNotFound)
        // The wait is a coroutine delay in the composition, on the real clock.
        waitUntil { shadowOf(webView).lastLoadedUrl == pageUrl }
        // At least 5000 ms must pass between the error and the reload.
        assertTrue(System.currentTimeMillis() - failedAt >= 5000)
        // The reload also clears the error flag.
        assertFalse(activity.kioskViewModel().hasError.value)
    }

    @Test
    fun desktopModeRewritesTheUserAgentAndReloads() {
        // A known default agent, so that the rewrite can be checked exactly.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Mobile Safari/537.36")
        val activity = launchMainActivity()
        val kvm = activity.kioskViewModel()
        val webView: WebView = activity.webView()
        webView.loadUrl("about:blank")
        kvm.updateConfig(kvm.config.value.copy(browser = BrowserConfig(desktopMode = true)))
        idleMain(100)
        // Worked rewrite: the platform part (Linux; Android 15) becomes (X11; Linux x86_64) and
        // the word Mobile is dropped, while the other tokens stay; the change also loads the page
        // again, as lastLoadedUrl goes back from about:blank to pageUrl.
        assertEquals("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 Safari/537.36", webView.settings.userAgentString)
        assertEquals(pageUrl, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun savedUserAgentReachesTheWebViewAndDesktopModeRewritesIt() {
        saveConfig(Config(browser = BrowserConfig(userAgent = "Kiosk/2 (Linux; Android 15) Mobile Safari/537.36")))
        val activity = launchMainActivity()
        val kvm = activity.kioskViewModel()
        // A saved agent replaces the default from the start, unchanged while desktop mode is off.
        assertEquals("Kiosk/2 (Linux; Android 15) Mobile Safari/537.36", activity.webView().settings.userAgentString)
        kvm.updateConfig(kvm.config.value.copy(browser = kvm.config.value.browser.copy(desktopMode = true)))
        idleMain(100)
        // The same rewrite applies to a custom agent: Kiosk/2 is kept, the platform part is
        // swapped and Mobile is dropped.
        assertEquals("Kiosk/2 (X11; Linux x86_64) Safari/537.36", activity.webView().settings.userAgentString)
    }

    @Test
    fun devToolsSettingEnablesRemoteDebugging() {
        // Static calls on WebView are recorded while the real methods still run, and the mock is
        // closed when use ends, so later tests see plain statics.
        mockStatic(WebView::class.java, CALLS_REAL_METHODS).use { webViewStatics ->
            val kvm = launchMainActivity().kioskViewModel()
            // Off, and the test app is not debuggable: App leaves remote debugging off.
            webViewStatics.verify({ WebView.setWebContentsDebuggingEnabled(true) }, never())
            kvm.updateConfig(kvm.config.value.copy(browser = BrowserConfig(allowDevTools = true)))
            idleMain(100)
            // Turning allowDevTools on in the config switches remote debugging on.
            webViewStatics.verify({ WebView.setWebContentsDebuggingEnabled(true) }, atLeastOnce())
        }
    }
}
