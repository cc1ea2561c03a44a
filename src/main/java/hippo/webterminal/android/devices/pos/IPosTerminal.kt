package hippo.webterminal.android.devices.pos

import java.io.Closeable

/**
 * Интерфейс эквайрингового терминала
 */
interface IPosTerminal: Closeable {

    /**
     * Запрос статуса
     */
    suspend fun state(): PosTerminalState

    /**
     * Отменить текущую операцию
     */
    suspend fun abort(): Boolean

    /**
     * Продажа
     * @param amount сумма
     */
    suspend fun sale(amount: Int): PosTerminalResult

    /**
     * Возврат
     * @param amount сумма
     */
    suspend fun returnSale(amount: Int, rrn: String? = null, authCode: String? = null): PosTerminalResult
    /**
     * Like returnSale, rrn and authCode default to null, so a caller may pass only the amount.
     */
    suspend fun cancelSale(amount: Int, rrn: String? = null, authCode: String? = null): PosTerminalResult
    /**
     * Takes no arguments and reports its outcome through PosTerminalResult, like sale.
     */
    suspend fun closeDay(): PosTerminalResult
}
