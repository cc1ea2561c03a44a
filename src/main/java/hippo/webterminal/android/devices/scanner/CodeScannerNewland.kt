package hippo.webterminal.android.devices.scanner

import android.content.Context

class CodeScannerNewland(
    context: Context
) : CodeScannerUsbSerial(context) {

    override val driverName = "Newland"
    /**
     * All entries share vendor 0x1EAB, so each product ID needs its own pair to be matched.
     */
    override val supportedDevices get() =
        listOf(                 //(VendorID, ProductID)
            7851 to 17926,      //0x1EAB 0x4606
            7851 to 13318,      //0x1EAB 0x3406
            7851 to 6662,       //0x1EAB 0x1a06
            7851 to 13574,      //0x1EAB 0x3506
            7851 to 7430,       //0x1EAB 0x1d06
        )
}
