/*
 * Runs the sale-and-cancel sequence inside disableIdleLock and returns its text.
 */
package hippo.webterminal.android.ui

import hippo.webterminal.android.KioskViewModel

internal suspend fun saleWithIdleLock(kioskViewModel: KioskViewModel): String {
    return kioskViewModel.disableIdleLock { saleAndCancelSale(kioskViewModel) }
}
