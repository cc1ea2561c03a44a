/*
 * Binds the USB serial scanner base to one Honeywell CDC device and trims a fixed prefix from each
 * scanned line.
 */
package hippo.webterminal.android.devices.scanner

import android.content.Context
import hippo.webterminal.android.CodeScannerHoneywellCDCConfig

class CodeScannerHoneywellCDC(
    private val config: CodeScannerHoneywellCDCConfig,
    context: Context
) : CodeScannerUsbSerial(context) {

    override val driverName = "HoneywellCDC"
    override val supportedDevices get() =
        listOf( //(VendorID, ProductID)
            9168 to 3234,   //0x23D0 0x0CA2
        )

    /**
     * Both prefix forms are tried in order, so "\000026ABC" and "000026ABC" both become "ABC"; a
     * line with neither prefix is returned unchanged.
     */
    override fun postProcessLine(line: String): String {
        return line
            .removePrefix("\\000026")
            .removePrefix("000026")
    }
}
