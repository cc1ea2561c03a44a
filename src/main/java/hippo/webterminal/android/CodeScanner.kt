/*
 * Keeps one live scanner device in step with the code-scanner part of the kiosk config. On
 * construction it collects that config in the view model's scope and skips repeated values. Each
 * new value closes the previous scanner on the IO dispatcher, then builds a replacement chosen by
 * the config's type. Built-in camera scanners find their host lazily from a list that callers
 * register into and remove from.
 */
package hippo.webterminal.android

import android.app.Application
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import hippo.webterminal.android.devices.scanner.CodeScannerBuiltInCamera
import hippo.webterminal.android.devices.scanner.CodeScannerHoneywellCDC
import hippo.webterminal.android.devices.scanner.CodeScannerMindeo
import hippo.webterminal.android.devices.scanner.CodeScannerNewland
import hippo.webterminal.android.devices.scanner.CodeScannerTest
import hippo.webterminal.android.devices.scanner.ICodeScanner
import hippo.webterminal.android.devices.scanner.ICodeScannerBuiltInCameraHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class CodeScanner(
    private val _kvm: KioskViewModel
) {

    private val log = Logger.withTag("${this::class.simpleName}(${System.identityHashCode(this)})")

    /**
     * Stays null until the first config value has been handled, so readers of scanner must allow
     * for null.
     */
    private var _scanner: ICodeScanner? = null

    val scanner
        get() = _scanner

    fun addBuiltInCameraHost(host: ICodeScannerBuiltInCameraHost) {
        _builtInCameraHosts.add(host)
    }

    fun removeBuiltInCameraHost(host: ICodeScannerBuiltInCameraHost) {
        _builtInCameraHosts.remove(host)
    }

    /**
     * Order matters, because the built-in camera is given the most recently added host.
     */
    private var _builtInCameraHosts = mutableListOf<ICodeScannerBuiltInCameraHost>()

    init {
        // Recreate the scanner whenever its part of the config changes
        _kvm.viewModelScope.launch {
            // collectLatest cancels a handler still running when a newer config arrives, so only
            // the latest config ends up applied.
            _kvm.config.map { it.codeScanner }.distinctUntilChanged().collectLatest(::onConfigChanged)
        }
    }

    private suspend fun onConfigChanged(config: CodeScannerConfig) {
        log.d { "onConfigChanged ${config}" }
        withContext(Dispatchers.IO) {
            // The old scanner is closed before the new one is assigned.
            _scanner?.close()
        }
        _scanner = when (config.type) {
            CodeScannerType.BuiltInCamera -> CodeScannerBuiltInCamera(
                _kvm.getApplication<Application>(),
                config.builtInCamera,
                { _builtInCameraHosts.lastOrNull() })

            CodeScannerType.HoneywellCDC -> CodeScannerHoneywellCDC(
                config.honeywellCDC,
                _kvm.getApplication<Application>()
            )

            CodeScannerType.Mindeo -> CodeScannerMindeo(_kvm.getApplication<Application>())
            CodeScannerType.Newland -> CodeScannerNewland(_kvm.getApplication<Application>())
            CodeScannerType.Test -> CodeScannerTest(config.test)
        }
    }
}
