/*
 * Lets the code scanner manager use the built-in camera from Compose. A host object is registered
 * with the view model's code scanner manager while this composable is in composition, and removed
 * when it leaves. The manager opens the viewfinder by passing a callback that receives a
 * PreviewView. That sets showPreview, which shows the dialog, and the dialog's AndroidView factory
 * creates the PreviewView and hands it to the stored callback. The suspend permission check is
 * bridged to the activity result launcher through a one-shot pending callback.
 */
package hippo.webterminal.android.ui

import android.Manifest

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner

import co.touchlab.kermit.Logger

import hippo.webterminal.android.KioskViewModel
import hippo.webterminal.android.devices.scanner.ICodeScannerBuiltInCameraHost

import kotlin.coroutines.resume

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

@Composable
fun CodeScannerBuiltInCameraHost(kioskViewModel: KioskViewModel){
    val logger = remember { Logger.withTag("CodeScannerBuiltInCameraHost") }
    val lifecycleOwner = LocalLifecycleOwner.current
    val showPreview = remember { mutableStateOf(false) }
    // Holds the callback from the latest showViewfinder call; the dialog reads it when it builds
    // the preview view.
    val previewReady = remember { mutableStateOf<((PreviewView) -> Unit)?>(null) }
    // Set by checkCameraPermission just before launching the request, then consumed and cleared by
    // the launcher's result handler.
    val pendingPermissionCallback = remember { mutableStateOf<((Boolean) -> Unit)?>(null) }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        pendingPermissionCallback.value?.invoke(granted)
        // Clearing it means a later, unrelated result cannot resume a coroutine that has already
        // finished.
        pendingPermissionCallback.value = null
    }

    // Remembered so that the same instance is both added and removed. lifecycleOwner is the value
    // captured in the first composition, because this lambda runs only once.
    val host = remember {
        object : ICodeScannerBuiltInCameraHost {
            override val lifecycleOwner: LifecycleOwner
                get() = lifecycleOwner

            override fun showViewfinder(onPreview: (PreviewView) -> Unit, onDismiss: () -> Unit) {
                previewReady.value = onPreview
                showPreview.value = true
            }

            /**
             * Only hides the dialog; previewReady keeps the last callback until the next
             * showViewfinder call replaces it.
             */
            override fun closeViewfinder() {
                showPreview.value = false
            }

            /**
             * The isActive check skips resuming a coroutine that was cancelled while the system
             * permission prompt was open.
             */
            override suspend fun checkCameraPermission(): Boolean = suspendCancellableCoroutine { cont ->
                pendingPermissionCallback.value = { granted -> if (cont.isActive) cont.resume(granted) }
                launcher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    // The Unit key registers the host once per entry into composition and unregisters it on
    // disposal.
    DisposableEffect(Unit) {
        logger.d("Start+++++++")
        kioskViewModel.codeScannerManager.addBuiltInCameraHost(host)
        onDispose {
            logger.d("Dispose+++++++")
            kioskViewModel.codeScannerManager.removeBuiltInCameraHost(host)
        }
    }

    val coroutineScope = rememberCoroutineScope()
    if (showPreview.value) {
        CodeScannerBuiltInCameraPreviewDialog(
            onDismissRequest = {
                coroutineScope.launch {
                    kioskViewModel.codeScanner?.cancel()
                }
                showPreview.value = false
            },
            onPreviewReady = previewReady.value
        )
    }
}


/**
 * Shows a full-screen translucent scrim with a centred panel 90% wide. The panel has a title bar
 * with a cancel button, then a 3:4 camera area crossed by a red centre line. Back press, tapping
 * outside and the cancel button all call onDismissRequest.
 */
@Composable
fun CodeScannerBuiltInCameraPreviewDialog(
    onPreviewReady: ((PreviewView) -> Unit)?,
    onDismissRequest: () -> Unit
) {
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true, usePlatformDefaultWidth = false)
    ) {
        Box(modifier = Modifier.fillMaxSize().background(Color(0x80000000)), contentAlignment = Alignment.TopStart) {
            Column(modifier = Modifier.align(Alignment.Center).fillMaxWidth(0.9f).wrapContentHeight().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))) {
                Row(modifier = Modifier.fillMaxWidth().background(Color(0xFF1F3A6E)).padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "Сканирование", color = Color.White, style = MaterialTheme.typography.titleMedium)
                    Button(
                        onClick = onDismissRequest, colors = ButtonDefaults.buttonColors().copy(containerColor = Color.White, contentColor = Color(0xFF1F3A6E)),
                        content = scannerCancelButtonContent
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                Box(modifier = Modifier.align(Alignment.CenterHorizontally).fillMaxWidth(0.9f).aspectRatio(3f/4f).background(MaterialTheme.colorScheme.background)) {
                    // The factory runs once, when the view is created, so onPreviewReady gets the
                    // PreviewView once each time the dialog is shown. If the callback is null, the
                    // area stays empty.
                    AndroidView(
                        factory = { context ->
                            val previewView = PreviewView(context)
                            onPreviewReady?.invoke(previewView)
                            previewView
                        }, modifier = Modifier.fillMaxSize()
                    )
                    // Красная линия по центру
                    Box(modifier = Modifier.align(Alignment.Center).fillMaxWidth().height(2.dp).background(Color.Red))
                }
            }
        }
    }
}
