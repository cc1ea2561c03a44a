/*
 * Holds the outcome that IPosTerminal sale, refund, cancel and day-closing calls return;
 * kotlinx.serialization encodes it, and every field after IsSuccess defaults to null.
 */
package hippo.webterminal.android.devices.pos

import kotlinx.serialization.Serializable

@Serializable
data class PosTerminalResult (
    val Code : Int,
    val IsSuccess: Boolean,
    val Data: Map<String, String>? = null,
    val Cheques: List<String>? = null,
    val RRN: String? = null,
    val AuthCode: String? = null,
    val PAN: String? = null,
    val slipSDDS: String? = null,
)
