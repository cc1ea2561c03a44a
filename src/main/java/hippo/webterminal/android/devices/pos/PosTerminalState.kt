/*
 * Serializable snapshot of a POS terminal's driver name and availability.
 */
package hippo.webterminal.android.devices.pos

import kotlinx.serialization.Serializable

@Serializable
data class PosTerminalState(val Driver: String, val IsAvailable: Boolean)
