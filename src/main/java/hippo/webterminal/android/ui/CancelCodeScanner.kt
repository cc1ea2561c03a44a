/*
 * Cancels the view model's code scanner; does nothing when none exists.
 */
package hippo.webterminal.android.ui

import hippo.webterminal.android.KioskViewModel

//Отменяет сканирование
suspend fun cancelCodeScanner(kioskViewModel: KioskViewModel) {
    kioskViewModel.codeScanner?.cancel()
}
