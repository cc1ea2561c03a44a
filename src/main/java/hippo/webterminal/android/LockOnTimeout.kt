/*
 * Locks the kiosk after a period without input, using one delayed coroutine in the view model's
 * scope. Each change of mode or of the disable flag cancels the pending job and, in Web or
 * Settings mode, starts a new one. User input restarts it with the stored seconds, and when it
 * fires the flag is checked again before locking.
 */
package hippo.webterminal.android

import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class LockOnTimeout(private val _kvm: KioskViewModel) {
    private val log = Logger.withInstance(this)
    private var _sec: Int = 0

    init {
        combine(_kvm.mode, _kvm.disabledIdleLock) { mode, disabledIdleLock ->
            mode to disabledIdleLock
        }.onEach { (mode, disabledIdleLock) ->
            log.d { "Now is $mode with disabledIdleLock=$disabledIdleLock" }
            // Cancelling first means that turning the flag on or entering Lock mode leaves no
            // timer pending.
            _lockJob?.cancel()
            if (disabledIdleLock) {
                log.d { "Idle lock disabled — skipping schedule" }
                return@onEach
            }
            when (mode) {
                Mode.Lock -> Unit
                Mode.Web -> scheduleLock(_kvm.config.value.lock.idleTimeoutSec)
                // A value passed to customSettingsIdleTimeout takes priority over the config
                // default, but it is only read on the next mode or flag change.
                Mode.Settings -> scheduleLock(_customSettingsIdleTimeoutSec
                    ?: _kvm.config.value.settings.defaultIdleTimeoutSec)
            }
        }.launchIn(_kvm.viewModelScope)
    }

    private var _customSettingsIdleTimeoutSec: Int? = null
    private var _lockJob: Job? = null

    fun onUserInteraction() {
        log.d { "onUserInteraction" }
        // No timer runs in Lock mode or while the idle lock is off, so input has none to restart.
        if (_kvm.mode.value == Mode.Lock || _kvm.disabledIdleLock.value) return
        resetLockTimer()
    }

    private fun scheduleLock(sec: Int) {
        log.d { "scheduleLock" }
        // This value is kept so that onUserInteraction restarts the timer with the same duration.
        _sec = sec
        resetLockTimer()
    }

    private fun resetLockTimer() {
        _lockJob?.cancel()
        _lockJob = _kvm.viewModelScope.launch {
            // The seconds become milliseconds here, so the default of 5 gives a 5000 ms delay.
            delay(_sec * 1000L)
            log.d { "scheduleLock timeout" }
            tryLock()
        }
    }

    private fun tryLock() {
        // If the flag turned on during the wait, the timer restarts instead of locking.
        if (_kvm.disabledIdleLock.value) {
            resetLockTimer()
            return
        }
        _kvm.lock()
    }

    fun customSettingsIdleTimeout(sec: Int?) {
        _customSettingsIdleTimeoutSec = sec
    }
}
