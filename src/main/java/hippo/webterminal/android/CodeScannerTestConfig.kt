/*
 * Serializable test-scanner settings, defaulting to unavailable, no scan error, and the result
 * "TEST".
 */
package hippo.webterminal.android

import kotlinx.serialization.Serializable

@Serializable
data class CodeScannerTestConfig (

    val isAvailable: Boolean = false,
    val errorOnScan: Boolean = false,
    val scanResult: String = "TEST",

)
