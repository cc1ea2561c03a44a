/*
 * Hosts the kiosk as one Compose screen driven by a KioskViewModel, forwarding user interactions
 * and activity results to it. onCreate hides the system bars in sticky immersive mode, starts the
 * IME observer and sets the content; onDestroy stops that observer. The other lifecycle callbacks
 * only log. Each viewModels delegate resolves the same activity-scoped view model instance.
 */
package hippo.webterminal.android

import android.app.ComponentCaller
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import co.touchlab.kermit.Logger
import dagger.hilt.android.AndroidEntryPoint
import hippo.webterminal.android.devices.pos.PosOpenSdk
import hippo.webterminal.android.ui.KioskApp
import hippo.webterminal.android.ui.theme.HippoWebTerminalTheme

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * Lazy, so the observer is built on first use in onCreate rather than while the activity is
     * being constructed.
     */
    private val debugImeObserver by lazy { DebugImeObserver(this) }
    /**
     * The identity hash in the tag tells apart log lines from different instances, such as one
     * recreated after a configuration change.
     */
    val log = Logger.withTag("${MainActivity::class.simpleName}(${System.identityHashCode(this)})")

    override fun onCreate(savedInstanceState: Bundle?) {
        log.d { "onCreate" }
        super.onCreate(savedInstanceState)
        
        // Скрываем navigation bar с возможностью swipe
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN)
        
        debugImeObserver.start()
        val kioskViewModel by viewModels<KioskViewModel>()
        setContent { HippoWebTerminalTheme { KioskApp(kioskViewModel) } }
    }

    /**
     * The framework calls this before dispatching each touch, key or trackball event to the
     * activity.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        val kioskViewModel by viewModels<KioskViewModel>()
        kioskViewModel.onUserInteraction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        log.d { "onActivityResult requestCode=$requestCode resultCode=$resultCode data=$data" }
        super.onActivityResult(requestCode, resultCode, data)
        val kioskViewModel by viewModels<KioskViewModel>()
        val pos = kioskViewModel.pos
        // Only a PosOpenSdk terminal gets the result; any other pos type ignores it.
        if (pos is PosOpenSdk) {
            pos.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onStart() {
        log.d { "onStart" }
        super.onStart()
    }

    override fun onStop() {
        log.d { "onStop" }
        super.onStop()
    }

    override fun onPause() {
        log.d { "onPause" }
        super.onPause()
    }

    override fun onResume() {
        log.d { "onResume" }
        super.onResume()
    }

    override fun onRestart() {
        log.d { "onRestart" }
        super.onRestart()
    }

    override fun onDestroy() {
        log.d { "onDestroy" }
        // Stopped before super.onDestroy so the observer is released while the activity is still
        // valid.
        debugImeObserver.stop()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent, caller: ComponentCaller) {
        log.d { "onNewIntent" }
        super.onNewIntent(intent, caller)
    }
}
