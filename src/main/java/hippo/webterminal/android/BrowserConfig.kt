/*
 * Serializable browser settings whose defaults point at bundled asset files, so any field missing
 * from input decodes to these values.
 */
package hippo.webterminal.android

import kotlinx.serialization.Serializable

@Serializable
data class BrowserConfig(
    val url: String = "file:///android_asset/test_page.html",
    val errorImageUrl: String ="file:///android_asset/error.png",
    val userAgent: String = "",
    val desktopMode: Boolean = false,
    val allowDevTools: Boolean = false
)
