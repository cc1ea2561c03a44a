/*
 * Serializable driver name and availability flag, encoded under these capitalized property names.
 */
package hippo.webterminal.android.devices.scanner

import kotlinx.serialization.Serializable

@Serializable
data class CodeScannerState (
    val Driver: String
    , val IsAvailable: Boolean
)
