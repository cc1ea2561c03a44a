/*
 * Contract for code scanners: scan with optional millisecond timeout, cancel, report state, close.
 */
package hippo.webterminal.android.devices.scanner

import java.io.Closeable

interface ICodeScanner: Closeable {
    suspend fun scan(timeoutMs: Int? = null): CodeScannerResult
    suspend fun cancel(): Boolean
    suspend fun state(): CodeScannerState
}
