/*
 * Serializable pair of terminal id and auth token, each optional when decoding.
 */
package hippo.webterminal.android

import kotlinx.serialization.Serializable

@Serializable
data class TerminalConfig(val terminalId: String = "", val authToken: String = "")
