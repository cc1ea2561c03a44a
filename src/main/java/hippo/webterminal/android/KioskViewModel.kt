/*
 * Holds the kiosk's shared UI state: the current Mode, an error flag, a flag that suspends the
 * idle lock, and the Config, which is stored as JSON under "json" in the private "config"
 * preferences. The UI reads these through read-only StateFlows and changes them through lock,
 * unlock, settings, onError and clearError. Config changes go through updateConfig, which
 * publishes the new value and then persists it. LockOnTimeout, CodeScanner and PosTerminal each
 * receive this view model when it starts up; the scanner and terminal they expose are null-able,
 * and the device actions are suspend calls that delegate to UI-layer helpers.
 */
package hippo.webterminal.android

import android.app.Activity
import android.app.Application
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import co.touchlab.kermit.Logger
import dagger.hilt.android.lifecycle.HiltViewModel
import hippo.webterminal.android.devices.pos.IPosTerminal
import hippo.webterminal.android.devices.scanner.ICodeScanner
import hippo.webterminal.android.ui.abortSale
import hippo.webterminal.android.ui.cancelCodeScanner
import hippo.webterminal.android.ui.closeDaySummary
import hippo.webterminal.android.ui.saleWithIdleLock
import hippo.webterminal.android.ui.scanResultText
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class KioskViewModel
  @Inject
  constructor(
    app: Application,
    savedStateHandle: SavedStateHandle
  ) : AndroidViewModel(app) {
    private val log = Logger.withTag("${KioskViewModel::class.simpleName}(${System.identityHashCode(this)})")
    private val _config: MutableStateFlow<Config>
    private val _preferences: SharedPreferences
    private val _mode: MutableStateFlow<Mode>
    private val _hasError: MutableStateFlow<Boolean>
    private val _disabledIdleLock: MutableStateFlow<Boolean>
    private val _lockOnTimeout: LockOnTimeout
    private val _codeScanner: CodeScanner
    private val _pos: PosTerminal

    init {
      // Preferences must be opened before loadConfig, which reads them.
      _preferences = app.getSharedPreferences("config", MODE_PRIVATE)
      _config = MutableStateFlow(loadConfig())
      _mode = MutableStateFlow(Mode.Lock)
      _hasError = MutableStateFlow(false)
      _disabledIdleLock = MutableStateFlow(false)
      log.i { "Init" }
      // The flows are assigned before the helpers receive this, so any flow a helper touches while
      // being built is already set.
      _lockOnTimeout = LockOnTimeout(this)
      _codeScanner = CodeScanner(this)
      _pos = PosTerminal(this)

      // Opens settings at once only when the saved flag is exactly true and the shortcut is allowed
      // (settings.allowEditFromActivity). Otherwise the lock screen stays.
      if (savedStateHandle.get<Boolean>("SETTINGS") == true && _config.value.settings.allowEditFromActivity) settings()
    }

    private fun loadConfig(): Config {
      log.d { "loadConfig" }
      val json =
        _preferences.getString("json", null)
          .also { x -> log.d { "loadConfig json = $x" } }
      // A null json (nothing stored yet) is passed on as is, and Config.fromJsonOrDefault decides
      // the result.
      return Config.fromJsonOrDefault(json)
        .also { x -> log.d { "loadConfig config $x" } }
    }

    // Serializes the whole current config; apply() writes to disk in the background without
    // blocking the caller.
    private fun saveConfig() {
      val editor = _preferences.edit()
      editor.putString("json", _config.value.toJson())
      editor.apply()
    }

    // Each read wraps the mutable flow in a new read-only view, so callers cannot set values.
    val config: StateFlow<Config> get() = _config.asStateFlow()

    val mode: StateFlow<Mode> get() = _mode.asStateFlow()

    val hasError: StateFlow<Boolean> get() = _hasError.asStateFlow()
    val disabledIdleLock: StateFlow<Boolean> get() = _disabledIdleLock.asStateFlow()

    val codeScanner: ICodeScanner? get() = _codeScanner.scanner

    val pos: IPosTerminal? get() = _pos.pos

    val codeScannerManager: CodeScanner get() = _codeScanner

    fun lock() {
      log.d { "lock" }
      _mode.value = Mode.Lock
      // Locking also clears any pending error, so the lock screen starts clean.
      _hasError.value = false
    }

    fun unlock() {
      log.d { "unlock" }
      _mode.value = Mode.Web
    }

    fun onError() {
      log.d { "onError" }
      _hasError.value = true
    }

    fun clearError() {
      log.d { "clearError" }
      _hasError.value = false
    }

    fun settings(idleTimeoutSec: Int? = null) {
      log.d { "settings" }
      // The timeout is handed to LockOnTimeout before the mode switch; null is the default.
      _lockOnTimeout.customSettingsIdleTimeout(idleTimeoutSec)
      _mode.value = Mode.Settings
    }

    fun onUserInteraction() {
      _lockOnTimeout.onUserInteraction()
    }

    fun updateConfig(config: Config) {
      // The flow must be updated first because saveConfig serializes _config.value.
      _config.value = config
      saveConfig()
    }

    // Keeps the idle lock off while the block runs.
    suspend fun <T> disableIdleLock(block: suspend () -> T) =
      try {
        _disabledIdleLock.value = true
        block()
      } finally {
        // Runs even when the block throws or is cancelled, so the flag is reset on every exit
        // path.
        _disabledIdleLock.value = false
      }

    // Set and cleared from outside; null whenever no activity has been attached.
    var activity: Activity? = null

    // Actions of the settings screen's device buttons and of their progress dialog's cancel.
    suspend fun posTest() = saleWithIdleLock(this)

    suspend fun posReport() = closeDaySummary(this)

    suspend fun posCancel() = abortSale(this)

    suspend fun scanTest() = scanResultText(this)

    suspend fun scanCancel() = cancelCodeScanner(this)
  }
