/*
 * Simulates a POS terminal for testing: each operation logs its arguments and returns a canned
 * PosTerminalResult, or a failure result when the matching PosTestConfig flag is set. Sale results
 * carry random identifiers and a current host timestamp, while state reports the fixed driver name
 * "test" with availability taken from config. No call changes config, so outcomes depend only on
 * the config passed at construction.
 */
package hippo.webterminal.android.devices.pos

import co.touchlab.kermit.Logger
import hippo.webterminal.android.PosTestConfig
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Job

class PosTest(private val config: PosTestConfig) : IPosTerminal {
    /**
     * The tag includes the identity hash so log lines from separate instances can be told apart.
     */
    private val log = Logger.withTag(PosTest::class.simpleName + "(${System.identityHashCode(this)})")

    private var _job: Job? = null

    override suspend fun state(): PosTerminalState {
        log.d { "state" }
        return PosTerminalState("test", config.isAvailable)
    }

    override suspend fun abort(): Boolean {
        log.d { "abort" }
        // Returns true only when a job is held, after cancelling it; otherwise nothing is
        // cancelled and false is returned.
        return if (_job != null) {
            _job?.cancel()
            true
        } else {
            false
        }
    }

    override suspend fun closeDay(): PosTerminalResult {
        log.d { "closeDay" }
        // The failure flag is checked first, so a failed report carries code 99 and no cheques.
        if (config.errorOnReport) {
            return PosTerminalResult(99, false)
        }
        return PosTerminalResult(1, true, Cheques = listOf("Тестовый чек\r\nВ две строки"))
    }

    override suspend fun sale(amount: Int): PosTerminalResult {
        log.d { "sale amount=$amount" }
        if (config.errorOnSale) {
            return PosTerminalResult(99, false)
        }
        return PosTerminalResult(
            1,
            true,
            Data = mapOf(
                "AuthCode" to UUID.randomUUID().toString().replace("-", ""),
                "DateTimeHost" to ZonedDateTime
                    .now(ZoneId.of("Europe/Moscow"))
                    .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")),
                "TrxID" to UUID.randomUUID().toString().replace("-", ""),
                "TextResponse" to "",
                "RRN" to UUID.randomUUID().toString().replace("-", ""),
                "TerminalID" to "1",
                "ResponseCodeHost" to "0",
            ),
            Cheques = listOf("Тестовый чек\r\nВ две строки"),
            PAN = "1234512345",
            slipSDDS = "SDDS123",
        )
    }

    override suspend fun returnSale(amount: Int, rrn: String?, authCode: String?): PosTerminalResult {
        log.d { "returnSale amount=$amount rrn=$rrn authCode=$authCode" }
        // The amount, rrn and authCode are only logged; the result does not depend on them.
        if (config.errorOnReturn) {
            return PosTerminalResult(99, false)
        }
        return PosTerminalResult(
            1,
            true,
            Cheques = listOf("Тестовый чек\r\nВ две строки"),
        )
    }

    override suspend fun cancelSale(amount: Int, rrn: String?, authCode: String?): PosTerminalResult {
        log.d { "cancelSale amount=$amount rrn=$rrn authCode=$authCode" }
        if (config.errorOnReturn) {
            return PosTerminalResult(99, false)
        }
        return PosTerminalResult(
            1,
            true,
            Cheques = listOf("Тестовый чек\r\nВ две строки"),
        )
    }

    /**
     * There is nothing to release, so closing only logs.
     */
    override fun close() {
        log.d { "close" }
    }
}
