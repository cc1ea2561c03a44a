/*
 * Serializable POS SDK settings whose currency code falls back to the RUB constant when omitted.
 */
package hippo.webterminal.android

import kotlinx.serialization.Serializable

@Serializable
data class PosOpenSDKConfig(
    val currencyCode: String = RUB,
) {
    companion object {
        private const val RUB = "643"
    }
}
