/*
 * Calls abort on the POS terminal, and skips the call when pos is null.
 */
package hippo.webterminal.android.ui

import hippo.webterminal.android.KioskViewModel

internal suspend fun abortSale(kioskViewModel: KioskViewModel) {
    kioskViewModel.pos?.abort()
}
