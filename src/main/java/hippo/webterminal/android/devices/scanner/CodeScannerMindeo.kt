/*
 * Binds the USB serial scanner base to one Mindeo vendor/product ID pair and keeps the inherited
 * line handling.
 */
package hippo.webterminal.android.devices.scanner

import android.content.Context

class CodeScannerMindeo(
    context: Context
) : CodeScannerUsbSerial(context) {

    override val driverName = "Mindeo"
    override val supportedDevices get() =
        listOf(                 //(VendorID, ProductID)
            10205 to 57601,     //0x27DD 0xE101
        )
}
