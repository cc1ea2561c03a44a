/*
 * Runs close-day with the idle lock disabled and turns the result into text for display.
 */
package hippo.webterminal.android.ui

import hippo.webterminal.android.KioskViewModel

internal suspend fun closeDaySummary(kioskViewModel: KioskViewModel): String {
    val closeDayResult = kioskViewModel.disableIdleLock { closeDayResult(kioskViewModel) }
    // A null result takes the error branch. A success with null Cheques gives the text "null",
    // because toString is called on a nullable value.
    return if (closeDayResult != null && closeDayResult.IsSuccess) {
        (closeDayResult.Cheques?.joinToString("\r\n")).toString()
    } else {
        "Ошибка ${closeDayResult?.Code}"
    }
}
