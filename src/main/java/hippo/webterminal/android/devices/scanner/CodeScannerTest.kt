/*
 * Simulates a code scanner for tests, with the config deciding availability, whether a scan fails
 * and what data a successful scan returns. scan launches a child that waits a random 0.5 to 5 s,
 * waits for it under an optional timeout, and maps the outcome to a canceled, failed or successful
 * result. cancel works through the shared job and manuallyCanceled fields: it sets the flag and
 * cancels the job, so join returns and scan reports cancellation.
 */
package hippo.webterminal.android.devices.scanner

import co.touchlab.kermit.Logger

import hippo.webterminal.android.CodeScannerTestConfig

import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class CodeScannerTest(internal val config: CodeScannerTestConfig): ICodeScanner {
    /**
     * The identity hash in the tag tells apart log lines from separate instances.
     */
    private val log = Logger.withTag("${CodeScannerTest::class.simpleName}(${System.identityHashCode(this)})")

    internal var job: Job? = null
    internal var manuallyCanceled = false

    override suspend fun state(): CodeScannerState {
        log.d { "state" }
        return CodeScannerState("test", config.isAvailable)
    }

    override suspend fun scan(timeoutMs: Int?): CodeScannerResult =
        coroutineScope {
            log.d { "scan $timeoutMs" }
            // Reset so a cancel from an earlier scan does not mark this one canceled.
            manuallyCanceled = false
            // Simulated scan that takes a random amount of time
            job = launch {
                // An unavailable scanner fails the child, which fails the coroutineScope, so scan
                // ends with this exception instead of a result.
                if (!config.isAvailable) {
                    throw RuntimeException("not available")
                }
                delay((500..5000).random().toLong())
            }
            try {
               // A null timeout waits without limit. A timeout also cancels the launched delay,
               // which coroutineScope would otherwise wait for before returning.
               withTimeout(timeoutMs?.toLong() ?: Long.MAX_VALUE) {
                   // join returns normally even when cancel() cancelled the job, so the flag below
                   // decides the outcome.
                   job?.join()
                   job = null
                   if (manuallyCanceled) {
                       CodeScannerResult(CodeScannerStatus.canceled, "cancelled")
                   } else {
                       if (config.errorOnScan) {
                           val error = RuntimeException("Scan failed")
                           CodeScannerResult(CodeScannerStatus.faild, "Scan failed", exception = error.toString())
                       } else {
                           CodeScannerResult(CodeScannerStatus.success, "Success", data = config.scanResult)
                       }
                   }
               }
            } catch (e: TimeoutCancellationException) {
                job?.cancel()
                job = null
                CodeScannerResult(CodeScannerStatus.faild, "Timeout", exception = e.toString())
            }
        }

    /**
     * Returns true only when a scan job exists, but sets the flag either way.
     */
    override suspend fun cancel(): Boolean {
        log.d { "cancel" }
        manuallyCanceled = true
        val j = job
        if (j != null) {
            j.cancel()
            return true
        } else {
            return false
        }
    }

    override fun close() {
        log.d { "close" }
    }
}
