/*
 * Hosts the kiosk's single full-screen WebView inside Compose and keeps it loaded with the
 * configured URL. WebViewClient callbacks feed a shared mainFrameLoadFailed flag. A LaunchedEffect
 * turns that flag into either a view-model error, when not locked, or a delayed reload, when
 * locked. Reloads travel through the reloadRequested flag, which the AndroidView update block
 * consumes by calling loadUrl. Browser settings and the desktop-mode user agent are reapplied on
 * creation and on every update pass, so that code has to give the same result each time it runs.
 */
package hippo.webterminal.android.ui

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.viewinterop.AndroidView

import co.touchlab.kermit.Logger

import hippo.webterminal.android.BrowserConfig
import hippo.webterminal.android.KioskViewModel
import hippo.webterminal.android.apis.DebugJsApi
import hippo.webterminal.android.apis.InternalApi
import hippo.webterminal.android.apis.JsApi
import hippo.webterminal.android.apis.ParkingMeterApi
import hippo.webterminal.android.apis.PaymentApi
import hippo.webterminal.android.apis.ScanApi
import hippo.webterminal.android.ui.theme.HippoWebTerminalTheme

import kotlinx.coroutines.delay

@Composable
fun WebScreen(
    viewModel: KioskViewModel
) {
    val logger = remember {
        Logger.withTag("WebScreen")
    }
    // The remembered instances live across recompositions, so the WebView created once by the
    // factory keeps talking to the same API objects.
    val jsApis = remember {
        JsApi()
            .addJsApi("ParkingMeterApi", ParkingMeterApi(viewModel))
            .addJsApi("ScanApi", ScanApi(viewModel))
            .addJsApi("PaymentApi", PaymentApi(viewModel))
    }
    val debugJsApi = remember {
        DebugJsApi()
    }
    val internalApi = remember {
        InternalApi(viewModel)
    }
    // Reading config and mode as Compose state means a change recomposes, which reruns the effects
    // keyed on them and the AndroidView update block.
    val config = viewModel.config.collectAsState()
    val mode = viewModel.mode.collectAsState()
    // Set true by the error callbacks for a main-frame failure and reset by onPageStarted.
    // onPageFinished reads it because it fires even after a failed load.
    val mainFrameLoadFailed = remember {
        mutableStateOf(false)
    }
    val reloadRequested = remember {
        mutableStateOf(false)
    }
    // Keyed on both values, so a mode change or a flag flip cancels any running delay and starts
    // over. Example: a locked failure sets the flag, 5000 ms later reloadRequested becomes true,
    // and the update block loads the URL. onPageStarted then clears the flag, which restarts this
    // effect and returns at once.
    LaunchedEffect(mode.value, mainFrameLoadFailed.value){
        if (!mainFrameLoadFailed.value) return@LaunchedEffect
        logger.d("Effect mainFrameLoadFailed")
        if (!mode.value.isLock) {
            logger.d("Effect mainFrameLoadFailed show error")
            viewModel.onError()
            return@LaunchedEffect
        }
        logger.d("Effect mainFrameLoadFailed wait reload")
        delay(5000)
        logger.d("Effect mainFrameLoadFailed reload")
        reloadRequested.value = true
    }
    // Entering lock mode always forces a fresh load. This also fires on first composition if the
    // mode starts locked.
    LaunchedEffect(mode.value) {
        if (!mode.value.isLock) return@LaunchedEffect
        reloadRequested.value = true
    }
    // Keyed on the desktop flag, so it also runs once on first composition. A toggle reloads the
    // page so it is fetched again under the new user agent and viewport settings.
    LaunchedEffect(config.value.browser.desktopMode) {
        reloadRequested.value = true
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.LightGray),
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // LOAD_NO_CACHE makes every load, reloads included, go to the network instead
                    // of the HTTP cache.
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    settings.minimumFontSize = 1
                    settings.minimumLogicalFontSize = 1
                    // A fixed textZoom of 100 keeps page text from scaling with the device font
                    // size setting.
                    settings.textZoom = 100
                    webChromeClient = object : WebChromeClient() {
                        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                            consoleMessage?.let {
                                logger.d("onConsoleMessage ${it.messageLevel().name} :: ${it.sourceId()}:${it.lineNumber()} == ${it.message()}")
                            }
                            // Returning false leaves the default console handling in place in
                            // addition to this log line.
                            return false
                        }
                    }
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            logger.d("onPageFinished $url")
                            // Without this check, the finish event of a failed load would clear
                            // the error that the failure path just raised.
                            if(!mainFrameLoadFailed.value){
                                viewModel.clearError()
                            }
                            view?.let {
                                // The internal and debug scripts run after the page finishes,
                                // while the jsApis scripts run earlier in onPageStarted.
                                internalApi.executeInitJs(it)
                                debugJsApi.installFocusDebug(it)
                            }
                            viewModel.onUserInteraction()
                        }
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            super.onPageStarted(view, url, favicon)
                            logger.d("onPageStarted $url")
                            // Any new navigation starts with a clean failure flag, which also
                            // cancels a pending delayed reload in the effect.
                            mainFrameLoadFailed.value = false
                            view?.let {
                                jsApis.executeInitJs(it)
                            }
                            viewModel.onUserInteraction()
                        }
                        override fun onReceivedError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            error: WebResourceError?
                        ) {
                            super.onReceivedError(view, request, error)
                            logger.e { "onReceivedError ${request?.url} ${error?.errorCode} ${error?.description}" }
                            // Failures of subresources such as images or scripts are logged but
                            // never mark the page as failed.
                            if (request?.isForMainFrame == true) {
                                mainFrameLoadFailed.value = true
                            }
                        }
                        @Deprecated("Deprecated in Java")
                        override fun onReceivedError(
                            view: WebView?,
                            errorCode: Int,
                            description: String?,
                            failingUrl: String?
                        ) {
                            super.onReceivedError(view, errorCode, description, failingUrl)
                            logger.e {"onReceivedError(deprecated) $failingUrl $errorCode $description" }
                            // This legacy callback gives no frame information, so every error it
                            // reports counts as a main-frame failure.
                            mainFrameLoadFailed.value = true
                        }
                        override fun onReceivedSslError(
                            view: WebView?,
                            handler: SslErrorHandler?,
                            error: SslError?
                        ) {
                            // The base implementation cancels the request, so the page is treated
                            // as failed.
                            super.onReceivedSslError(view, handler, error)
                            logger.e {"onReceivedSslError ${error?.url} ${error?.primaryError} ${error?.certificate} $error" }
                            mainFrameLoadFailed.value = true
                        }
                        override fun onReceivedHttpError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            errorResponse: WebResourceResponse?
                        ) {
                            super.onReceivedHttpError(view, request, errorResponse)
                            logger.e {"onReceivedHttpError ${request?.url} ${errorResponse?.statusCode} ${errorResponse?.reasonPhrase}" }
                            // A null response maps to status 0, so it is ignored. Only main-frame
                            // responses of 400 or above count.
                            if (request?.isForMainFrame == true && (errorResponse?.statusCode ?: 0) >= 400) {
                                mainFrameLoadFailed.value = true
                            }
                        }
                    }
                    // The interfaces are attached before the first loadUrl so they are already
                    // present on the first page.
                    internalApi.addToWebView(this)
                    jsApis.addToWebView(this)
                    addJavascriptInterface(debugJsApi, debugJsApi.getName())
                    debugJsApi.printUA(this)
                    // Applied before the first load so the initial request already carries the
                    // configured user agent.
                    applyBrowserSettings(this, config.value.browser)
                    loadUrl(config.value.browser.url)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                logger.d("Update webview")
                applyBrowserSettings(view, config.value.browser)
                if(reloadRequested.value){
                    logger.d("Update webview reload page")
                    // Cleared before loading so the next update pass, which runs on any state
                    // change, does not load the page again.
                    reloadRequested.value = false
                    view.loadUrl(config.value.browser.url)
                }
            }
        )
    }
    CodeScannerBuiltInCameraHost(viewModel)
}

/**
 * Called from both the factory and every update, so it sets each value outright instead of
 * depending on the previous state.
 */
private fun applyBrowserSettings(view: WebView, browser: BrowserConfig) {
    val settings = view.settings
    // Off, remote debugging stays as App sets it: on for debuggable builds only.
    val debuggable = (view.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    WebView.setWebContentsDebuggingEnabled(browser.allowDevTools || debuggable)
    if (browser.desktopMode) {
        // The configured UA, or the default one when it is empty, is rewritten, so every update
        // yields the same string.
        val baseUa = browser.userAgent.ifEmpty { WebSettings.getDefaultUserAgent(view.context) }
        settings.userAgentString = desktopUserAgent(baseUa)
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
    } else {
        // 还原配置的 UA（为空时为默认 UA）与视图行为，避免一直处于桌面模式。
        settings.userAgentString = browser.userAgent.ifEmpty { null }
        // Turning wide viewport and overview mode back off undoes the desktop-mode layout
        // behaviour set in the other branch.
        settings.useWideViewPort = false
        settings.loadWithOverviewMode = false
    }
}

/**
 * Example: "A (Linux; Android; K) B Mobile Safari/C" becomes "A (X11; Linux x86_64) B Safari/C".
 * The result has no "Linux; Android" group left, and running it through again leaves it unchanged.
 */
private fun desktopUserAgent(current: String): String {
    // 尝试把 Android 的移动端标识替换成 X11 Linux 桌面标识，降低站点直接切换纯移动版的概率。
    val start = current.indexOf('(')
    val end = current.indexOf(')')
    // The indices come from the first '(' and the first ')'. If either is missing, or the ')'
    // comes first, the string is returned unchanged.
    if (start < 0 || end < 0 || end < start) return current

    val replacedSegment = "(X11; Linux x86_64)"
    // String.replace swaps every occurrence of that first parenthesized group, not only the first
    // one.
    val uaWithDesktopSegment = current.replace(current.substring(start, end + 1), replacedSegment)
    // Safari 在 Android 上通常会出现 "Mobile Safari"，桌面模式去掉 Mobile 关键字。
    return uaWithDesktopSegment.replace(" Mobile Safari", " Safari")
}

@Preview
@Composable
fun WebScreenPreview() {
    HippoWebTerminalTheme {
    }
}
