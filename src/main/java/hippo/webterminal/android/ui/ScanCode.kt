/*
 * Asks the code scanner to scan with 10_000 as the argument, and returns null when there is no
 * scanner.
 */
package hippo.webterminal.android.ui

import hippo.webterminal.android.KioskViewModel
import hippo.webterminal.android.devices.scanner.CodeScannerResult

internal suspend fun scanCode(kioskViewModel: KioskViewModel): CodeScannerResult? {
    return kioskViewModel.codeScanner?.scan(10_000)
}
