/*
 * Sells an amount of 100 on the POS terminal, then cancels that sale, building text from both
 * receipts. It stops at the first failure.
 */
package hippo.webterminal.android.ui

import hippo.webterminal.android.KioskViewModel

internal suspend fun saleAndCancelSale(kioskViewModel: KioskViewModel): String {
    val pos = kioskViewModel.pos ?: return "Не доступен"
    val sale = pos.sale(100)
    if (!sale.IsSuccess) return "Ошибка продажи ${sale.Code}"
    var result = "Продажа Успешна\r\nЧек:${sale.Cheques?.joinToString("\r\n")}\r\n"
    // Passes the sale's RRN and AuthCode to cancelSale, with the same amount of 100.
    val cancelResult =
        pos.cancelSale(100, sale.RRN, sale.AuthCode)

    // If the cancel fails, the sale's receipt text is still returned, followed by the cancel error
    // code.
    if (!cancelResult.IsSuccess) return result + "Ошибка отмены продажи ${cancelResult.Code}"
    result += "Отмена Успешна\r\nЧек:${cancelResult.Cheques?.joinToString("\r\n")}\r\n"
    return result
}
