/*
 * Keeps one POS terminal object in step with the kiosk's current pos configuration. Construction
 * starts a coroutine in the view model's scope that watches the config and rebuilds the terminal
 * through onConfigChanged only when the pos part changes. Callers read the current instance
 * through pos, which stays null until the first config is handled.
 */
package hippo.webterminal.android

import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import hippo.webterminal.android.devices.pos.IPosTerminal
import hippo.webterminal.android.devices.pos.PosDC
import hippo.webterminal.android.devices.pos.PosOpenSdk
import hippo.webterminal.android.devices.pos.PosTest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PosTerminal(private val _kvm: KioskViewModel) {
    private var _pos: IPosTerminal? = null
    private val log = Logger.withTag("${PosTerminal::class.simpleName}(${System.identityHashCode(this)})")

    val pos: IPosTerminal?
        get() = _pos

    init {
        _kvm.viewModelScope.launch {
            // collectLatest cancels an unfinished rebuild once a newer pos config arrives.
            _kvm.config
                .map { info -> info.pos }
                .distinctUntilChanged()
                .collectLatest { config -> onConfigChanged(config) }
        }
    }

    internal suspend fun onConfigChanged(config: PosConfig) {
        log.d { "onConfigChanged $config" }
        withContext(Dispatchers.IO) {
            // The old terminal is closed on the IO dispatcher before its replacement is built.
            _pos?.close()
        }
        _pos = when (config.type) {
            PosType.Test -> PosTest(config.test)
            PosType.DC -> PosDC(config.dc)
            PosType.OpenSDK -> PosOpenSdk(config.openSdk) { _kvm.activity }
        }
    }

}
