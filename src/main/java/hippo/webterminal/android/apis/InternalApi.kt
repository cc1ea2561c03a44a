/*
 * Reports user activity in a page to KioskViewModel. An injected script listens for input, key,
 * composition, pointer, touch and scroll events and calls back through a JavaScript bridge, which
 * forwards each accepted call on the main thread. Both the script and the bridge throttle
 * notifications to one per 500 ms. addToWebView must run before the page loads, and executeInitJs
 * must run after each load, because a new page drops the script's window state.
 */
package hippo.webterminal.android.apis

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.JavascriptInterface
import android.webkit.WebView

import hippo.webterminal.android.KioskViewModel

class InternalApi(
    private val kvm: KioskViewModel
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the time of the last accepted call in elapsedRealtime milliseconds. It is guarded by
     * this object's monitor because bridge calls arrive off the main thread.
     */
    private var lastInteractionAt = 0L

    @JavascriptInterface
    fun onUserInteraction() {
        val now = SystemClock.elapsedRealtime()

        synchronized(this) {
            // For example, calls at 1000, 1300 and 1600 ms are passed, dropped, then passed,
            // because 300 is under 500 and 600 is not.
            if (now - lastInteractionAt < INTERACTION_THROTTLE_MS) {
                return
            }
            lastInteractionAt = now
        }

        // KioskViewModel is only called from the main looper.
        mainHandler.post {
            kvm.onUserInteraction()
        }
    }
    /**
     * このライブラリが持つjs機能をWEBVIEWに追加する
     */
    fun addToWebView(webView: WebView){
        webView.addJavascriptInterface(this,BRIDGE_NAME)
    }


    /**
     * WEBVIEWごとにこれだけは実行してね
     */
    fun executeInitJs(webView: WebView) {
        webView.evaluateJavascript(INIT_JS, null)
    }

    companion object {
        private const val BRIDGE_NAME = "_InternalApi"
        private const val INTERACTION_THROTTLE_MS = 500L

        /**
         * The string is built from templates once, when the class loads, so the script's throttle
         * and bridge name always match the constants above.
         */
        private val INIT_JS ="""
            (function() {
                if (window.InternalApi && window.InternalApi.__installed) return;

                var lastInteractionAt = 0;
                var interactionThrottleMs = ${INTERACTION_THROTTLE_MS};

                function notifyUserInteraction() {
                    var now = Date.now();
                    if (now - lastInteractionAt < interactionThrottleMs) return;
                    lastInteractionAt = now;

                    try {
                        window.${BRIDGE_NAME}.onUserInteraction();
                    } catch (e) {}
                }

                window.InternalApi = {
                    __installed: true,
                    onUserInteraction: notifyUserInteraction
                };

                window.addEventListener('beforeinput', notifyUserInteraction, true);
                window.addEventListener('input', notifyUserInteraction, true);
                window.addEventListener('keydown', notifyUserInteraction, true);
                window.addEventListener('compositionstart', notifyUserInteraction, true);
                window.addEventListener('compositionupdate', notifyUserInteraction, true);
                window.addEventListener('compositionend', notifyUserInteraction, true);
                window.addEventListener('pointerdown', notifyUserInteraction, true);
                window.addEventListener('touchstart', notifyUserInteraction, { capture: true, passive: true });
                window.addEventListener('scroll', notifyUserInteraction, true);
            })();
            """.trimIndent()
    }
}
