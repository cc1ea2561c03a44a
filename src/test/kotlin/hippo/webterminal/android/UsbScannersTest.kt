/*
 * Tests the USB serial scanner drivers against mocked UsbDevice objects, with RecordingUsbManager
 * shadowing UsbManager so that every opened connection can be fed bytes. A test attaches a device
 * with or without permission, saves the scanner type and launches the app. It then either talks to
 * the page bridge or calls the driver from the view model. startScan runs a scan on an IO
 * coroutine and waits until it opens the port, after which sends writes bytes into that
 * connection. Results are read from the Deferred while the main looper keeps running.
 */
package hippo.webterminal.android

import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import hippo.webterminal.android.apis.ScanApi
import hippo.webterminal.android.devices.scanner.CodeScannerResult
import hippo.webterminal.android.devices.scanner.CodeScannerStatus
import hippo.webterminal.android.devices.scanner.ICodeScanner
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

/** Robolectric's UsbManager, keeping each connection it opens so that a test can send data on it. */
@Implements(UsbManager::class)
class RecordingUsbManager : ShadowUsbManager() {
    @Implementation
    public override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened += it }

    companion object {
        /**
         * The list is static and shared by all tests in the process, with no clearing shown, so
         * callers compare against its size before a scan rather than rely on indexes.
         */
        val opened = CopyOnWriteArrayList<UsbDeviceConnection>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbManager::class])
class UsbScannersTest {
    private val usbManager: UsbManager get() = appContext.getSystemService(UsbManager::class.java)!!

    /** A serial device whose data interface has a bulk IN endpoint of 4-byte packets. */
    private fun device(vendorId: Int, productId: Int): UsbDevice {
        // One CDC data interface with a single bulk IN endpoint (0x81) of 4-byte packets, so a
        // 16-byte message is read in four packets.
        val dataInterface = UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        dataInterface.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 4, 0)))
        // Only the getters below are stubbed; any other call on the mock returns Mockito's
        // defaults, such as 0 or null.
        return mock(UsbDevice::class.java).also {
            `when`(it.vendorId).thenReturn(vendorId)
            `when`(it.productId).thenReturn(productId)
            // The device name is built from the vendor id, so devices of different vendors get
            // different names.
            `when`(it.deviceName).thenReturn("/dev/bus/usb/001/$vendorId")
            `when`(it.interfaceCount).thenReturn(1)
            `when`(it.getInterface(0)).thenReturn(dataInterface)
        }
    }

    private val honeywell get() = device(9168, 3234)

    private fun start(type: CodeScannerType, attached: UsbDevice? = null, permission: Boolean = true): MainActivity {
        // A device given here is present before launch, with or without permission as the flag
        // says.
        attached?.let { shadowOf(usbManager).addOrUpdateUsbDevice(it, permission) }
        saveConfig(Config(codeScanner = CodeScannerConfig(type = type)))
        return launchMainActivity()
    }

    private fun broadcast(action: String, device: UsbDevice) {
        appContext.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))
        // Running the looper delivers the broadcast to the app's registered receivers.
        idleMain()
    }

    private fun connected(scanner: ICodeScanner) = runBlocking { scanner.state().IsAvailable }

    /** Starts a scan and waits for the serial port it opens. */
    private fun ICodeScanner.startScan(timeoutMs: Int? = null): Pair<Deferred<CodeScannerResult>, UsbDeviceConnection> {
        val before = RecordingUsbManager.opened.size
        // On its own scope, so the test thread stays free to feed data and run the looper while
        // the scan waits.
        val scan = CoroutineScope(Dispatchers.IO).async { scan(timeoutMs) }
        waitUntil { RecordingUsbManager.opened.size > before }
        return scan to RecordingUsbManager.opened.last()
    }

    /** The device sends the text, once the port reads (in 4-byte packets). */
    private fun UsbDeviceConnection.sends(text: String) =
        waitUntil { runCatching { shadowOf(this).writeIncomingData(text.toByteArray()) }.isSuccess }

    /**
     * Waits with the looper running, then collects the result, which is already there by then.
     */
    private fun Deferred<CodeScannerResult>.result() = run { waitUntil { isCompleted }; runBlocking { await() } }

    @Test
    fun honeywellScanReadsALineFromTheSerialPortForThePage() {
        val activity = start(CodeScannerType.HoneywellCDC, honeywell)
        val webView = activity.webView()
        val api = shadowOf(webView).getJavascriptInterface("_ScanApi") as ScanApi
        api.state("state")
        assertEquals(null to """{"Driver":"HoneywellCDC","IsAvailable":true}""", webView.awaitCallback("state"))

        // The bridge's scan opens the port itself, so the test watches the opened count directly
        // instead of using startScan.
        val before = RecordingUsbManager.opened.size
        api.scan("scan", 5000)
        waitUntil { RecordingUsbManager.opened.size > before }
        // Four packets; the scanner's 000026 prefix is taken off.
        RecordingUsbManager.opened.last().sends("000026ABCDEFGH\r\n")
        assertEquals(
            null to """{"status":"success","message":"OK","data":"ABCDEFGH","exception":null}""",
            webView.awaitCallback("scan"),
        )
    }

    @Test
    fun newlandAsksPermissionAndConnectsWhenGranted() {
        val newland = device(7851, 13318)
        // Without permission the device is listed but the driver is not connected. The grant plus
        // the app's own permission broadcast lets it connect.
        val scanner = start(CodeScannerType.Newland, newland, permission = false).kioskViewModel().codeScanner!!
        assertFalse(connected(scanner))
        usbManager.grantPermission(newland)
        broadcast("hippo.webterminal.android.ACTION_USB_PERMISSION", newland)
        assertTrue(connected(scanner))
    }

    @Test
    fun mindeoConnectsOnAttachAndADetachEndsTheScan() {
        val mindeo = device(10205, 57601)
        val scanner = start(CodeScannerType.Mindeo).kioskViewModel().codeScanner!!
        assertFalse(connected(scanner))
        // The device is added only now, after launch, so the attach broadcast is what connects it.
        shadowOf(usbManager).addOrUpdateUsbDevice(mindeo, true)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, mindeo)
        assertTrue(connected(scanner))

        val (scan, _) = scanner.startScan()
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, mindeo)
        // The detach ends the pending scan with this message, and later scans fail straight away
        // as the device is gone.
        assertEquals("Device disconnected", scan.result().message)
        assertFalse(connected(scanner))
        assertEquals("Device not available", runBlocking { scanner.scan(1000) }.message)
    }

    @Test
    fun lineRules() {
        val scanner = start(CodeScannerType.HoneywellCDC, honeywell).kioskViewModel().codeScanner!!
        // Line breaks before the code are skipped.
        val (scan, port) = scanner.startScan()
        // Of the three lines only AB is non-empty, and it alone becomes the result.
        port.sends("\r\n\r\nAB\r\n")
        assertEquals("AB", scan.result().data)

        // Past 3000 characters without a break, the oldest 500 go.
        scanner.startScan().let { (longScan, longPort) ->
            longPort.sends("x".repeat(3004) + "YZ\r\n")
            val line = longScan.result().data!!
            // 3006 characters arrive before the break; one trim of the oldest 500, once past 3000,
            // leaves 2506, still ending in the last x and YZ.
            assertEquals(2506, line.length)
            assertTrue(line.endsWith("xYZ"))
        }
    }

    @Test
    fun scanEndings() {
        val scanner = start(CodeScannerType.HoneywellCDC, honeywell).kioskViewModel().codeScanner!!
        // With no data, a scan limited to 300 ms fails with Timeout.
        assertEquals(CodeScannerResult(CodeScannerStatus.faild, "Timeout"), runBlocking { scanner.scan(300) })

        val (first, _) = scanner.startScan()
        val (second, _) = scanner.startScan()
        // Starting the second scan ended the first with New invoke.
        assertEquals("New invoke", first.result().message)
        assertTrue(runBlocking { scanner.cancel() })
        assertEquals(CodeScannerStatus.canceled, second.result().status)
        // Once no scan is pending, cancel returns false.
        assertFalse(runBlocking { scanner.cancel() })

        // A scan that ended leaves its timer no say over the next one.
        // (The stand-in pipe behind Robolectric's UsbRequest may hold data up to a second.)
        scanner.startScan(2500).let { (quick, port) -> port.sends("AB\r\n"); assertEquals("AB", quick.result().data) }
        val (next, port) = scanner.startScan()
        // Sleeping 3000 ms outlasts the 2500 ms the earlier scan was given, so a leftover timer
        // would have fired by now.
        Thread.sleep(3000)
        port.sends("CD\r\n")
        assertEquals("CD", next.result().data)
    }

    @Test
    fun unsupportedDeviceIsNotConnected() {
        // This vendor and product pair is not accepted by the Honeywell driver, so it stays
        // unavailable even though it is attached with permission.
        val scanner = start(CodeScannerType.HoneywellCDC, device(1155, 22336)).kioskViewModel().codeScanner!!
        assertFalse(connected(scanner))
        assertEquals("Device not available", runBlocking { scanner.scan(1000) }.message)
    }
}
