package hippo.webterminal.android.ui

import hippo.webterminal.android.KioskViewModel

/**
 * Cancels the same 100 using the sale's rrn and authCode; a failed sale returns before any cancel
 * is tried.
 */
internal suspend fun saleAndCancelSale(kioskViewModel: KioskViewModel): String {
    val pos = kioskViewModel.pos ?: return "Не доступен"
    val sale = pos.sale(100)
    if (!sale.isSuccess) return "Ошибка продажи ${sale.code}"
    var result = "Продажа Успешна\r\nЧек:${sale.cheques?.joinToString("\r\n")}\r\n"
    val cancelResult =
        pos.cancelSale(100, sale.rrn, sale.authCode)

    if (!cancelResult.isSuccess) return result + "Ошибка отмены продажи ${cancelResult.code}"
    result += "Отмена Успешна\r\nЧек:${cancelResult.cheques?.joinToString("\r\n")}\r\n"
    return result
}
