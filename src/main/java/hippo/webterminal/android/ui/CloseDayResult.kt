/*
 * Runs close-day on the POS terminal and returns its result, or null when pos is null.
 */
package hippo.webterminal.android.ui

import hippo.webterminal.android.KioskViewModel
import hippo.webterminal.android.devices.pos.PosTerminalResult

internal suspend fun closeDayResult(kioskViewModel: KioskViewModel): PosTerminalResult? {
    return kioskViewModel.pos?.closeDay()
}
