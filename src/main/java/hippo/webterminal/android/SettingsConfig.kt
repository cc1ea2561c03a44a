/*
 * Serializable settings; absent fields decode as editing allowed and a 60-second idle timeout.
 */
package hippo.webterminal.android

import kotlinx.serialization.Serializable

@Serializable
data class SettingsConfig(
    val allowEditFromActivity: Boolean = true,
    val defaultIdleTimeoutSec: Int = 60,
)
