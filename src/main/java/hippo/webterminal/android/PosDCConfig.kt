package hippo.webterminal.android

import kotlinx.serialization.Serializable

// currencyCode is an ISO 4217 numeric code; 643 is the Russian ruble.
@Serializable
data class PosDCConfig(val terminalId: String = "", val currencyCode: String = "643")
