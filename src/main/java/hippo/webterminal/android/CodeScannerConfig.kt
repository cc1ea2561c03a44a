/*
 * Holds serializable code scanner settings: the selected type, which defaults to Test, plus one
 * settings block for each scanner kind, all with defaults.
 */
package hippo.webterminal.android

import kotlinx.serialization.Serializable

@Serializable
data class CodeScannerConfig(
    val type: CodeScannerType = CodeScannerType.Test,
    val test: CodeScannerTestConfig = CodeScannerTestConfig(),
    val honeywellCDC: CodeScannerHoneywellCDCConfig = CodeScannerHoneywellCDCConfig(),
    val builtInCamera: CodeScannerBuiltInCameraConfig = CodeScannerBuiltInCameraConfig(),
)
