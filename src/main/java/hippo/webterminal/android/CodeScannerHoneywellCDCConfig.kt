/*
 * Serializable Honeywell CDC scanner setting: readTimeoutMs, which defaults to 300.
 */
package hippo.webterminal.android

import kotlinx.serialization.Serializable

@Serializable
data class CodeScannerHoneywellCDCConfig(
    val readTimeoutMs: Int = 300,
)
