/*
 * Scans a single barcode with the device camera, using CameraX for frames and ML Kit for decoding.
 * scan() checks permission through the host, gets the camera provider lazily, and stores a new
 * CompletableDeferred in _currentDeferred. It then binds an analysis use case, plus a preview when
 * config.showPreview is set, and waits on that deferred with an optional timeout. The analyzer, a
 * bind failure or cancel() can each complete the deferred, and only the first completion counts.
 * After the wait, stopCamera closes the viewfinder and unbinds on the main-thread scope.
 * availableCameras separately lists camera ids with display names.
 */
package hippo.webterminal.android.devices.scanner

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraIdentifier
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import co.touchlab.kermit.Logger
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import hippo.webterminal.android.CodeScannerBuiltInCameraConfig
import hippo.webterminal.android.withAppendTag
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * The opt-in is required because the analyzer reads imageProxy.image.
 */
@OptIn(ExperimentalGetImage::class)
class CodeScannerBuiltInCamera(
    private val context: Context,
    private val config: CodeScannerBuiltInCameraConfig,
    private val getHost: () -> ICodeScannerBuiltInCameraHost?
) : ICodeScanner {
    /**
     * The identity hash in the tag keeps log lines from separate instances apart.
     */
    private val instanceLog = Logger.withTag("${CodeScannerBuiltInCamera::class.simpleName}(${System.identityHashCode(this)})")
    /**
     * Binding and unbinding run here. Main.immediate runs a launched block at once when already on
     * the main thread, and SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A single thread means frames are analyzed one at a time. It is shut down in close().
     */
    private val _cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Filled by ensureCameraProvider and stays null until the first state() or scan() call.
     */
    private var _cameraProvider: ProcessCameraProvider? = null
    /**
     * Each scan() replaces this and nothing clears it, so cancel() after a finished scan still
     * finds a deferred and returns true.
     */
    private var _currentDeferred: CompletableDeferred<CodeScannerResult>? = null
    /**
     * Set to true once the provider is obtained. Because state() awaits the provider first,
     * IsAvailable is true whenever state() returns normally.
     */
    private val _state = MutableStateFlow<Boolean>(false)

    /**
     * Kept as a Lazy object so close() can test isInitialized and avoid creating a client just to
     * close it.
     */
    private val barcodeScannerLazy = lazy {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_QR_CODE,
                Barcode.FORMAT_DATA_MATRIX,
                Barcode.FORMAT_AZTEC,
                Barcode.FORMAT_CODE_128
            ).build()
        BarcodeScanning.getClient(options)
    }
    private val barcodeScanner: BarcodeScanner by barcodeScannerLazy

    override suspend fun state(): CodeScannerState {
        ensureCameraProvider()
        return CodeScannerState(
            Driver = "BuiltInCamera",
            IsAvailable = _state.first()
        )
    }

    override suspend fun scan(timeoutMs: Int?): CodeScannerResult {
        // The current time is appended to the tag so lines from separate scan calls can be told
        // apart.
        val log = instanceLog.withAppendTag(System.currentTimeMillis().toString())
        log.d { "Scan" }
        val host = getHost()
        // A missing host counts as no permission.
        val hasPermission = host?.checkCameraPermission() ?: false
        if (!hasPermission) {
            return CodeScannerResult(
                status = CodeScannerStatus.faild,
                message = "No permission"
            )
        }
        val provider = ensureCameraProvider()
        log.d { "Scan provider $provider" }
        val deferred = CompletableDeferred<CodeScannerResult>()
        // Stored so the analyzer, a bind failure in startCamera and cancel() can all complete this
        // scan's result.
        _currentDeferred = deferred
        val lifecycleOwner = getHost()?.lifecycleOwner
        if (lifecycleOwner == null) {
            return CodeScannerResult(
                status = CodeScannerStatus.faild,
                message = "CameraHost not found"
            )
        }
        log.d { "Scan lifecycleOwner $lifecycleOwner" }
        // With a preview, the camera starts only when the host hands over a PreviewView through
        // onPreview. Without one, it starts on the scope.
        if (config.showPreview) {
            log.d { "showViewfinder" }
            getHost()?.showViewfinder(
                onPreview = { view ->
                    log.d { "showViewfinder onPreview $view" }
                    startCamera(provider, view, lifecycleOwner)
                },
                onDismiss = {
                }
            )
        } else {
            log.d { "start without preview" }
            scope.launch {
                startCamera(provider, null, lifecycleOwner)
            }
        }
        log.d { "start timeout" }
        val result = try {
            if (timeoutMs == null) {
                deferred.await()
            } else {
                // withTimeoutOrNull yields null when time runs out, which becomes a Timeout
                // result. For example, with timeoutMs 5000 and no code read within 5 s the result
                // is Timeout, and a value of 0 or less gives Timeout at once.
                withTimeoutOrNull(timeoutMs.toLong()) {
                    deferred.await()
                } ?: CodeScannerResult(CodeScannerStatus.faild, "Timeout")
            }
        } finally {
            log.d { "await complete" }
            // Also when the caller is cancelled. Unbinding is launched, not awaited, so scan() may
            // return before the camera is released.
            stopCamera()
        }
        log.d { "cameraStoped" }
        return result
    }

    private fun startCamera(
        provider: ProcessCameraProvider,
        previewView: PreviewView?,
        lifecycleOwner: LifecycleOwner
    ) {
        instanceLog.d { "startCamera" }
        // Unbinding first stops use cases from an earlier scan from staying bound next to the new
        // ones.
        provider.unbindAll()
        // The empty builder accepts any camera. It is replaced by the configured id only when the
        // provider has that camera, otherwise the default is kept.
        var cameraSelector: CameraSelector = CameraSelector.Builder().build()
        config.cameraId?.let { cameraId ->
            instanceLog.d { "Saved selector $cameraId" }
            val savedCameraSelector = CameraSelector.of(CameraIdentifier.create(cameraId))
            if (provider.hasCamera(savedCameraSelector)) {
                instanceLog.d { "Saved selector $cameraId available" }
                cameraSelector = savedCameraSelector
            }
        }
        val preview = previewView?.let {
            Preview.Builder()
                .build()
                .apply {
                    setSurfaceProvider(it.surfaceProvider)
                }
        }
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so analysis always
        // gets the newest frame instead of a queue.
        val imageAnalysisUseCase = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        imageAnalysisUseCase.setAnalyzer(_cameraExecutor, createAnalyzer())
        val useCases = listOfNotNull(
            preview,
            imageAnalysisUseCase
        )
        // A bind failure completes the current deferred as failed, so scan() returns at once
        // instead of waiting for the timeout or for ever.
        try {
            instanceLog.d { "startCamera bind" }
            provider.bindToLifecycle(lifecycleOwner, cameraSelector, *useCases.toTypedArray())
            instanceLog.d { "startCamera bind complete" }
        } catch (e: Exception) {
            instanceLog.e(e) { "startCamera bind " }
            _currentDeferred?.complete(
                CodeScannerResult(
                    CodeScannerStatus.faild,
                    message = e.message ?: "Error",
                    exception = e.toString()
                )
            )
        }
        instanceLog.d { "startCamera complete" }
    }

    /**
     * Returns the launched Job so close() can act after the release has run.
     */
    private fun stopCamera() =
        scope.launch {
            val host = getHost()
            host?.closeViewfinder()
            _cameraProvider?.unbindAll()
        }

    /**
     * The first call waits for the CameraX future, whose listener runs on the main executor. Later
     * calls return the cached provider. If future.get() throws, the continuation is cancelled with
     * that exception.
     */
    private suspend fun ensureCameraProvider(): ProcessCameraProvider {
        instanceLog.d { "ensureCameraProvider start" }
        var provider = _cameraProvider
        if (provider != null) {
            return provider
        }
        provider = suspendCancellableCoroutine<ProcessCameraProvider> { continuation ->
            instanceLog.d { "ensureCameraProvider await" }
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                try {
                    instanceLog.d { "ensureCameraProvider await complete" }
                    continuation.resume(future.get())
                } catch (e: Exception) {
                    instanceLog.e(e) { "ensureCameraProvider await" }
                    continuation.cancel(e)
                }
            }, ContextCompat.getMainExecutor(context))
        }
        instanceLog.d { "ensureCameraProvider awaited $provider" }
        _cameraProvider = provider
        _state.value = true
        return provider
    }

    /**
     * Returns false only when no scan has ever started on this instance. Otherwise it completes a
     * pending scan as canceled and stops the camera even if the scan had already finished.
     */
    override suspend fun cancel(): Boolean {
        instanceLog.d { "cancel" }
        val deferred = _currentDeferred ?: return false
        if (!deferred.isCompleted) {
            instanceLog.d { "raise cancel result" }
            deferred.complete(
                CodeScannerResult(
                    status = CodeScannerStatus.canceled,
                    message = "Canceled",
                )
            )
        }
        instanceLog.d { "cancel stoping" }
        stopCamera()
        return true
    }

    /**
     * A frame with no media image is closed and skipped. Other frames are closed in the complete
     * listener, after ML Kit is done, because CameraX delivers no new frame to the analyzer until
     * the previous one is closed.
     */
    private fun createAnalyzer(): ImageAnalysis.Analyzer {
        return ImageAnalysis.Analyzer { imageProxy ->
            val mediaImage = imageProxy.image
            if (mediaImage == null) {
                imageProxy.close()
                return@Analyzer
            }
            val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            barcodeScanner.process(inputImage)
                .addOnSuccessListener { barcodes ->
                    val rawValue = barcodes.firstOrNull()?.rawValue
                    if (rawValue.isNullOrEmpty()) return@addOnSuccessListener
                    _currentDeferred?.let { deferred ->
                        if (!deferred.isCompleted) {
                            // The isCompleted check makes frames decoded after the first success
                            // or cancel change nothing.
                            deferred.complete(
                                CodeScannerResult(CodeScannerStatus.success, "OK", data = rawValue)
                            )
                        }
                    }
                }
                .addOnFailureListener { e ->
                    _currentDeferred?.let { deferred ->
                        if (!deferred.isCompleted) {
                            // A decoding failure on any single frame ends the whole scan as
                            // failed.
                            deferred.complete(
                                CodeScannerResult(
                                    status = CodeScannerStatus.faild,
                                    message = "Scan error",
                                    exception = e.toString()
                                )
                            )
                        }
                    }
                }
                .addOnCompleteListener {
                    imageProxy.close()
                }
        }
    }

    /**
     * The camera release is launched rather than awaited, so close() returns before unbinding has
     * run.
     */
    override fun close() {
        instanceLog.d { "close" }
        // The scope is cancelled once the release that stopCamera launches on it has run.
        stopCamera().invokeOnCompletion { scope.cancel() }
        // barcodeScanner is read only when already initialized, so no ML Kit client is created
        // during close.
        if (barcodeScannerLazy.isInitialized()) barcodeScanner.close()
        // shutdown lets the analysis already queued on the executor finish but accepts no new
        // tasks.
        _cameraExecutor.shutdown()
        instanceLog.d { "close complete" }
    }

    companion object {
        private val log = Logger.withTag("${Companion::class.simpleName}(${System.identityHashCode(this)})")

        /**
         * Gets its own provider without touching any instance cache. It returns a map from Camera2
         * id to a display name built from the lens facing plus a suffix chosen by the first focal
         * length.
         */
        suspend fun availableCameras(context: Context): Map<String, String> {
            val provider = suspendCancellableCoroutine { continuation ->
                log.d { "availableCameras await provider" }
                val future = ProcessCameraProvider.getInstance(context)
                future.addListener(
                    {
                        try {
                            log.d { "availableCameras await complete" }
                            val provider = future.get()
                            continuation.resume(provider)
                        } catch (e: Exception) {
                            log.e(e) { "availableCameras await" }
                            continuation.cancel(e)
                        }
                    },
                    ContextCompat.getMainExecutor(context)
                )
            }
            val cameraInfos = provider.availableCameraInfos
            val result = mutableMapOf<String, String>()
            cameraInfos.forEach { info ->
                log.d { "availableCameras camera ${info.cameraIdentifier} ${info.lensFacing}" }
                val camera2Info = Camera2CameraInfo.from(info)
                val cameraId = camera2Info.cameraId
                // Lens facing may be null. That falls to the else branch and uses the id in the
                // name.
                val lensFacing = camera2Info.getCameraCharacteristic(CameraCharacteristics.LENS_FACING)
                val name = when (lensFacing) {
                    CameraCharacteristics.LENS_FACING_FRONT -> "Фронтальная камера"
                    CameraCharacteristics.LENS_FACING_BACK -> "Задняя камера"
                    CameraCharacteristics.LENS_FACING_EXTERNAL -> "Внешняя USB-камера"
                    else -> "Камера $cameraId"
                }
                val focalLengths = camera2Info.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                // When no focal lengths are reported, -1 is used as the value, which leads to no
                // suffix.
                val primaryFocal = focalLengths?.firstOrNull() ?: -1f
                // For example, a back camera whose first focal length is 4.0 gets the second
                // suffix, 2.0 gets the first and 6.0 the third. External cameras never get a
                // suffix.
                val typeDesc = if (lensFacing == CameraCharacteristics.LENS_FACING_EXTERNAL || primaryFocal < 0f) ""
                else when {
                    primaryFocal < 2.5f -> " (широкоугольная)"
                    primaryFocal < 5f -> " (основная)"
                    else -> " (телеобъектив)"
                }
                val displayName = "$name$typeDesc"
                // Each id from availableCameraInfos becomes one entry, and a repeated id would
                // overwrite the earlier name.
                result[cameraId] = displayName
            }
            return result
        }
    }
}
