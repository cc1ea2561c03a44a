/*
 * Serializable camera scanner settings: preview toggle and optional camera id.
 */
package hippo.webterminal.android

import kotlinx.serialization.Serializable

@Serializable
data class CodeScannerBuiltInCameraConfig(
    val showPreview: Boolean = false,
    val cameraId: String? = null
)
