/*
 * Contract a host implements so scanning can use the built-in camera with a viewfinder preview.
 */
package hippo.webterminal.android.devices.scanner

import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner

interface ICodeScannerBuiltInCameraHost {
    val lifecycleOwner: LifecycleOwner?
    suspend fun checkCameraPermission(): Boolean
    fun showViewfinder(onPreview: (PreviewView) -> Unit, onDismiss: () -> Unit)
    fun closeViewfinder()
}
