/*
 * Serializable settings holding an idle timeout in seconds and an image URL, both with defaults.
 */
package hippo.webterminal.android

import kotlinx.serialization.Serializable

@Serializable
data class LockConfig(
    val idleTimeoutSec: Int = 5,
    val imageUrl: String = "file:///android_asset/lock.png",
)
