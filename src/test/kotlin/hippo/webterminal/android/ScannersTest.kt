/*
 * Covers the code-scanner drivers through the app's own wiring: the test driver's configured
 * failures, the built-in camera's viewfinder dialog and permission request, and a camera scanner
 * with no host. Each test saves a config and launches MainActivity so the view model builds the
 * driver. It then reaches the driver either directly from the view model or through the page's
 * _ScanApi JavaScript bridge, whose replies are read back with awaitCallback. The viewfinder
 * counts as shown while any shown dialog is still showing, and waitUntil runs the main looper
 * while other threads work.
 */
package hippo.webterminal.android

import android.Manifest
import android.content.pm.PackageManager
import hippo.webterminal.android.apis.ScanApi
import hippo.webterminal.android.devices.scanner.CodeScannerBuiltInCamera
import hippo.webterminal.android.devices.scanner.CodeScannerResult
import hippo.webterminal.android.devices.scanner.CodeScannerStatus
import hippo.webterminal.android.devices.scanner.CodeScannerTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScannersTest {
    @Test
    fun testScannerFailsTimesOutAndCancelsAsConfigured() = runBlocking {
        // With errorOnScan set, the test driver fails an unbounded scan, times out a bounded one
        // and can still be cancelled, which the checks below cover in turn.
        saveConfig(Config(codeScanner = CodeScannerConfig(test = CodeScannerTestConfig(isAvailable = true, errorOnScan = true))))
        val scanner = launchMainActivity().kioskViewModel().codeScanner as CodeScannerTest
        assertEquals(CodeScannerStatus.faild to "Scan failed", scanner.scan().let { it.status to it.message })
        // A 100 ms limit yields the Timeout failure; the exception is cleared on both sides so
        // only status and message are compared.
        assertEquals(CodeScannerResult(CodeScannerStatus.faild, "Timeout", exception = null), scanner.scan(100).copy(exception = null))
        // The scan runs on another thread so this one can cancel it; the loop waits for the
        // driver's job to be set before calling cancel.
        val scan = async(Dispatchers.Default) { scanner.scan() }
        while (scanner.job == null) Thread.sleep(10)
        assertTrue(scanner.cancel())
        assertEquals(CodeScannerResult(CodeScannerStatus.canceled, "cancelled"), scan.await())
    }

    /**
     * Adds the two cameras from addCameras and optionally grants CAMERA. It then configures the
     * built-in camera scanner with preview on camera "0" before launching.
     */
    private fun startWithCamera(grantCamera: Boolean): MainActivity {
        addCameras()
        if (grantCamera) shadowOf(appContext).grantPermissions(Manifest.permission.CAMERA)
        saveConfig(Config(codeScanner = CodeScannerConfig(
            type = CodeScannerType.BuiltInCamera,
            builtInCamera = CodeScannerBuiltInCameraConfig(showPreview = true, cameraId = "0"),
        )))
        return launchMainActivity()
    }

    /**
     * The bridge object the activity registered on its WebView under the name _ScanApi.
     */
    private fun MainActivity.scanApi() = shadowOf(webView()).getJavascriptInterface("_ScanApi") as ScanApi

    private fun viewfinderShown() = ShadowDialog.getShownDialogs().any { it.isShowing }

    @Test
    fun builtInCameraShowsTheViewfinderBindsTheCameraAndTimesOut() {
        val activity = startWithCamera(grantCamera = true)
        val webView = activity.webView()
        activity.scanApi().state("state")
        // Each bridge reply arrives as an (error, result) pair; a null error with a JSON result
        // means the call went through.
        assertEquals(null to """{"Driver":"BuiltInCamera","IsAvailable":true}""", webView.awaitCallback("state"))

        activity.scanApi().scan("scan", 3000)
        waitUntil { viewfinderShown() }
        // No frames reach the analyzer here: the scan ends by its timeout, not by a bind error.
        val result = JSONObject(webView.awaitCallback("scan").second!!)
        assertEquals("faild", result.getString("status"))
        assertEquals("Timeout", result.getString("message"))
        waitUntil { !viewfinderShown() }
    }

    @Test
    fun theViewfinderCancelButtonCancelsTheScan() {
        val activity = startWithCamera(grantCamera = true)
        // The scan must still be running when Отмена is clicked, so its result is canceled rather
        // than a timeout.
        activity.scanApi().scan("scan", 0)
        waitUntil { viewfinderShown() }
        activity.click("Отмена")
        val result = JSONObject(activity.webView().awaitCallback("scan").second!!)
        assertEquals("canceled", result.getString("status"))
        assertFalse(viewfinderShown())
    }

    @Test
    fun theViewfinderClosesWhenTheScanIsCancelledOrTheScannerClosed() {
        val activity = startWithCamera(grantCamera = true)
        val kvm = activity.kioskViewModel()
        val scanner = kvm.codeScanner!!
        // Cancelling the coroutine that awaits the scan is by itself enough for the viewfinder
        // dialog to close.
        CoroutineScope(Dispatchers.Default).launch { scanner.scan(null) }.let { scan ->
            waitUntil { viewfinderShown() }
            scan.cancel()
            waitUntil { !viewfinderShown() }
        }
        // Another scanner type in the config closes this one while it scans.
        val scan = CoroutineScope(Dispatchers.Default).launch { scanner.scan(null) }
        waitUntil { viewfinderShown() }
        // The dialog is expected to close here before the scan coroutine is cancelled, so the
        // config change alone must close it.
        kvm.updateConfig(Config())
        waitUntil { !viewfinderShown() }
        scan.cancel()
    }

    @Test
    fun builtInCameraAsksForThePermissionAndADenialEndsTheScan() {
        val activity = startWithCamera(grantCamera = false)
        activity.scanApi().scan("scan", 3000)
        // The permission request is made asynchronously, so the test waits for Robolectric to
        // record it before answering.
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Answers the recorded request as a denial, delivered through the activity's own callback
        // as the system would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val result = JSONObject(activity.webView().awaitCallback("scan").second!!)
        assertEquals("No permission", result.getString("message"))
        assertFalse(viewfinderShown())
    }

    @Test
    fun builtInCameraWithoutAHostHasNoPermission() = runBlocking {
        // The host lambda returns null, so the scanner has no activity to ask for the camera
        // permission.
        val scanner = CodeScannerBuiltInCamera(appContext, CodeScannerBuiltInCameraConfig()) { null }
        assertEquals(CodeScannerResult(CodeScannerStatus.faild, "No permission"), scanner.scan(1000))
    }
}
