/*
 * Calls abort on the POS terminal, and does nothing when pos is null.
 */
package hippo.webterminal.android.ui

import hippo.webterminal.android.KioskViewModel

internal suspend fun abortCloseDay(kioskViewModel: KioskViewModel) {
    kioskViewModel.pos?.abort()
}
