/*
 * Provides debug helpers for a WebView: a logString method that page script can call, plus Kotlin
 * calls that log the page HTML or the user agent, or that inject a script logging focus, input,
 * composition and key events to the browser console. Kotlin output goes through a Kermit logger
 * tagged with the class name and this instance's identity hash, so logs from several instances can
 * be told apart.
 */
package hippo.webterminal.android.apis

import android.webkit.JavascriptInterface
import android.webkit.WebView

import co.touchlab.kermit.Logger

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class DebugJsApi{
    private var log = Logger.withTag("${DebugJsApi::class.simpleName}(${System.identityHashCode(this)})")



    /**
     * JavaScriptに渡すメソッド名
     */
    fun getName()="DebugJsApi"

    companion object {
        /**
         * The listeners are added in the capture phase on document, so they see each event before
         * page handlers can stop it. The window flag makes a second evaluation on the same page a
         * no-op, and a new page load clears it.
         */
        private const val FOCUS_DEBUG_JS = """(function() {
    if (window.__hippoFocusDebugInstalled) return;
    window.__hippoFocusDebugInstalled = true;

    function elementInfo(element) {
        if (!element) return null;

        return {
            tag: element.tagName || null,
            type: element.type || null,
            id: element.id || null,
            name: element.name || null,
            className: typeof element.className === 'string' ? element.className : null,
            valueLength: typeof element.value === 'string' ? element.value.length : null
        };
    }

    function logEvent(eventName, event) {
        try {
            var data = {
                event: eventName,
                target: event ? elementInfo(event.target) : null,
                active: elementInfo(document.activeElement),
                inputType: event && event.inputType ? event.inputType : null,
                key: event && event.key ? event.key : null,
                isComposing: event ? !!event.isComposing : false,
                visibilityState: document.visibilityState,
                timestamp: Date.now()
            };

            console.log('[focus-debug] ' + JSON.stringify(data));
        } catch (e) {
            console.log('[focus-debug] failed: ' + e);
        }
    }

    [
        'focus',
        'blur',
        'focusin',
        'focusout',
        'beforeinput',
        'input',
        'compositionstart',
        'compositionupdate',
        'compositionend',
        'keydown',
        'keyup',
        'selectionchange',
        'visibilitychange'
    ].forEach(function(eventName) {
        document.addEventListener(eventName, function(event) {
            logEvent(eventName, event);
        }, true);
    });

    console.log('[focus-debug] installed');
})();"""
    }
    /**
     * Page script can reach this method only after this object is registered as a JavaScript
     * interface, and WebView then calls it on its bridge thread rather than the main thread.
     */
    @JavascriptInterface
    fun logString(data:String, comment:String){
        log.d { "log ($comment): $data" }
    }

    /**
     * 現在のHTMLをログに出力する
     */
    fun printHtml(webview:WebView){
        // evaluateJavascript hands back the script result as JSON, so the outerHTML string arrives
        // quoted and escaped and is decoded back to plain text before it is logged.
        webview.evaluateJavascript("(function() { return document.documentElement.outerHTML; })();") { s ->
            log.d { "printHtml:\r\n${Json.decodeFromString(String.serializer(),s)}" }
        }
    }

    fun printUA(webview:WebView){
        log.d { "printUA: ${webview.settings.userAgentString}" }
    }

    fun installFocusDebug(webview: WebView){
        webview.evaluateJavascript(FOCUS_DEBUG_JS, null)
    }
}
