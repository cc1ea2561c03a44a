package hippo.webterminal.android.ui

import hippo.webterminal.android.KioskViewModel
import hippo.webterminal.android.devices.scanner.CodeScannerStatus

//Сканирует код при отключённой блокировке простоя и возвращает текст результата
suspend fun scanResultText(kioskViewModel: KioskViewModel): String {

    //Получаем результат сканирования, пока блокировка простоя отключена
    val scannerResult = kioskViewModel.disableIdleLock {
        // A null scanner and a null status both fall back to the same unavailable text.
        kioskViewModel.codeScanner?.scan()
    } ?: return "Не доступно"

    val status = scannerResult.status ?: return "Не доступно"

    return when (status) {
        CodeScannerStatus.success -> "${scannerResult.data}"
        CodeScannerStatus.canceled -> "Отменено"
        // The failure message is returned unchanged.
        CodeScannerStatus.faild -> scannerResult.message
    }
}
