/*
 * Serializable scan outcome holding a status, a message, and optional data and exception text.
 */
package hippo.webterminal.android.devices.scanner

import kotlinx.serialization.Serializable

@Serializable
data class CodeScannerResult(
    val status: CodeScannerStatus
    , val message: String
    , val data: String? = null
    , val exception: String? = null
)
