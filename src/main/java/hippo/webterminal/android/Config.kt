/*
 * Bundles the section configs into one serializable value and converts it to and from JSON through
 * the shared _json instance, so encoding and decoding use the same settings.
 */
package hippo.webterminal.android

import hippo.webterminal.android.apis.JsApiBase.Companion._json
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@Serializable
data class Config(
    val pos: PosConfig = PosConfig(),
    val codeScanner: CodeScannerConfig = CodeScannerConfig(),
    val lock: LockConfig = LockConfig(),
    val browser: BrowserConfig = BrowserConfig(),
    val terminal: TerminalConfig = TerminalConfig(),
    val report: ReportConfig = ReportConfig(),
    val settings: SettingsConfig = SettingsConfig(),
) {
    fun toJson(): String {
        return _json.encodeToString<Config>(this)
    }

    companion object {
        fun fromJson(json: String): Config {
            return _json.decodeFromString<Config>(json)
        }

        /**
         * Null or empty text gives a Config with every section at its defaults, while non-empty
         * text that fails to parse still throws from fromJson.
         */
        fun fromJsonOrDefault(json: String?): Config {
            return if (!json.isNullOrEmpty()) {
                fromJson(json)
            } else {
                Config()
            }
        }
    }
}
