/*
 * Serializable scan outcome kinds, encoded by default as the constant names exactly as spelled.
 */
package hippo.webterminal.android.devices.scanner

import kotlinx.serialization.Serializable

@Serializable
enum class CodeScannerStatus {
    canceled,
    faild,
    success
}
