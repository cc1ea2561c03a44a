/*
 * Serializable switches for a test POS; every field defaults to false, so absent keys decode as
 * false.
 */
package hippo.webterminal.android

import kotlinx.serialization.Serializable

@Serializable
data class PosTestConfig(
    val isAvailable: Boolean = false,
    val errorOnSale: Boolean = false,
    val errorOnReturn: Boolean = false,
    val errorOnReport: Boolean = false,
) {
}
