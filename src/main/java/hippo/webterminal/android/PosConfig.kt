/*
 * Holds serializable POS settings; every field has a default, so absent keys deserialize to those
 * defaults.
 */
package hippo.webterminal.android

import kotlinx.serialization.Serializable

@Serializable
data class PosConfig(
    val type: PosType = PosType.Test,
    val test: PosTestConfig = PosTestConfig(),
    val dc: PosDCConfig = PosDCConfig(),
    val openSdk: PosOpenSDKConfig = PosOpenSDKConfig(),
)
