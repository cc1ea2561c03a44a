/*
 * Serializable pair of terminal id and auth token sent to the page.
 */
package hippo.webterminal.android.apis

import kotlinx.serialization.Serializable

@Serializable
data class TerminalConfigResult(val TerminalId:String,val AuthToken:String)
