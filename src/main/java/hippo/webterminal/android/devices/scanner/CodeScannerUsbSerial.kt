package hippo.webterminal.android.devices.scanner

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import androidx.core.content.IntentCompat

import co.touchlab.kermit.Logger

import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

import hippo.webterminal.android.withAppendTag

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Code scanner attached through a USB serial adapter.
 * Subclasses define the supported devices and how a received line is post-processed.
 */
abstract class CodeScannerUsbSerial(
    protected val context: Context,
) : ICodeScanner {
    /**
     * The identity hash tells apart log lines from different instances.
     */
    protected val log = Logger.withTag("${CodeScannerUsbSerial::class.simpleName}(${System.identityHashCode(this)})")
    private var _isClosed: Boolean = false
    protected abstract val driverName: String
    /**
     * (vendorId, productId). Read by this class's init, before a subclass's own fields are set,
     * so subclasses give it with a getter.
     */
    protected abstract val supportedDevices: List<Pair<Int, Int>>
    protected open val lineTerminators = charArrayOf('\r', '\n')

    internal val _usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    internal var _currentDevice: UsbDevice? = null
    internal var _currentConnection: UsbSerialPort? = null
    // mutable container for the suspended coroutine
    internal var _scanContinuation: CancellableContinuation<CodeScannerResult>? = null
    internal var _ioJob: Job? = null

    protected open fun postProcessLine(line: String): String = line



    /**
     * Returns the current scanner state.
     */
    override suspend fun state(): CodeScannerState {
        log.d{"state"}
        return CodeScannerState(
            Driver = driverName,
            IsAvailable = (_currentDevice != null)
        )
    }

    /**
     * Waits for the next scanned code, optionally limited by a timeout.
     */
    @SuppressLint("MissingPermission")
    override suspend fun scan(timeoutMs: Int?) : CodeScannerResult = suspendCancellableCoroutine { continuation ->
        val scanId = System.currentTimeMillis()
        val scanLog = log.withAppendTag("$scanId")

        scanLog.d { "Scan $timeoutMs" }

        synchronized(this) {
            // Cancel any existing scan
            _ioJob?.cancel()
            val previous = _scanContinuation
            // Only one scan is pending at a time; every completion path takes this field, clears
            // it and then resumes it.
            _scanContinuation = continuation
            // Closing the previous scan's port ends the read it is blocked in.
            tryCloseConnection()
            // The previous caller gets a failure result instead of staying suspended forever.
            if (previous?.isActive == true) {
                previous.resume(
                    CodeScannerResult(
                        status = CodeScannerStatus.faild,
                        message = "New invoke"
                    )
                )
            }
        }


        // Start USB I/O in a coroutine
        _ioJob = CoroutineScope(Dispatchers.IO).launch {
            scanLog.d { "start of job" }
            try {
                // Find the device
                if (_currentDevice == null)
                    // Thrown exceptions end up in the catch below and resolve the scan as failed.
                    throw RuntimeException("Device not available")

                val driver = UsbSerialProber.getDefaultProber().probeDevice(_currentDevice)
                    ?: throw RuntimeException("Driver not found")

                val port = driver.ports.firstOrNull()
                    ?: throw RuntimeException("No serial port found")

                // Stored so that the timeout, cancel and disconnect paths can close this port
                // through tryCloseConnection.
                _currentConnection = port

                val connection = _usbManager.openDevice(_currentDevice)
                    ?: throw RuntimeException("Failed to open device")

                // Open the port
                port.use {
                    port.open(connection)
                    // Read data until cancelled
                    val buffer = ByteArray(1000)
                    val collectedData = StringBuilder()

                    while (isActive) {
                        scanLog.d { "begin read" }
                        // With a timeout of 0 the read blocks until data arrives. Cancellation is
                        // noticed only after it returns, or when the port is closed from another
                        // coroutine.
                        val bytesRead = port.read(buffer, 0)
                        scanLog.d { "begin end read $bytesRead" }
                        ensureActive() // Check for cancellation
                        if (bytesRead > 0) {
                            // The hex dump is used only for logging.
                            val data = buffer.take(bytesRead).joinToString(" ") { "%02X".format(it) }
                            val stringData = String(buffer, 0, bytesRead)

                            scanLog.d { "Received hex=$data data=$stringData" }

                            collectedData.append(stringData)
                            // Leading terminators end no line: "\rAB\r" in one read gives "AB".
                            while (collectedData.isNotEmpty() && collectedData[0] in lineTerminators) collectedData.deleteCharAt(0)
                            val indexOfLineTerminator = collectedData.indexOfAny(lineTerminators)

                            if (-1 != indexOfLineTerminator) {
                                val line = collectedData.substring(0, indexOfLineTerminator)
                                var eolIndex = indexOfLineTerminator                                
                                while ((eolIndex < collectedData.length) && lineTerminators.contains(collectedData[eolIndex])) {
                                    eolIndex++
                                }
                                // Drops the line and the whole run of terminators after it, so
                                // "\r\n" counts as one break. For "AB\r\nCD" the line is "AB",
                                // eolIndex moves from 2 to 4, and "CD" stays for the next line.
                                collectedData.delete(0, eolIndex)

                                // An empty line, such as a stray terminator at the start of the
                                // buffer, does not end the scan. The loop keeps reading.
                                if (line.isNotEmpty()) {
                                    scanLog.d { "Raw line $line" }
                                    val codeString = postProcessLine(line)
                                    scanLog.d { "Complete line $codeString" }
                                    // Locked with the other paths that end a scan, and only for
                                    // this scan. Cleared before the resume, so the timeout, cancel
                                    // or disconnect paths do not resume it a second time, and a
                                    // next scan that the caller starts at once keeps its own.
                                    synchronized(this@CodeScannerUsbSerial) {
                                        if (_scanContinuation === continuation) {
                                            _scanContinuation = null
                                            continuation.resume(
                                                CodeScannerResult(
                                                    status = CodeScannerStatus.success,
                                                    message = "OK",
                                                    data = codeString
                                                )
                                            )
                                        }
                                    }
                                    break
                                }
                            } 
                            else {
                                // Caps the buffer when no terminator arrives. Past 3000
                                // characters, the oldest 500 are discarded.
                                if (collectedData.length > 3000) {
                                    collectedData.delete(0, 500)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                scanLog.e(e) {"loop error"}
                // The continuation may already have been resumed by the timeout, cancel or
                // disconnect path, or belong to a newer scan. Cleared before the resume.
                synchronized(this@CodeScannerUsbSerial) {
                    if (_scanContinuation === continuation && continuation.isActive) {
                        _scanContinuation = null
                        continuation.resume(
                            CodeScannerResult(
                                status = CodeScannerStatus.faild,
                                message = e.message ?: "Error",
                                exception = e.toString()
                            )
                        )
                    }
                }
            }
            finally {
                scanLog.d { "end of job" }
                // Runs on success, error and cancellation, so the port is released on every exit;
                // a newer scan's port is left to that scan.
                if (_scanContinuation == null || _scanContinuation === continuation) tryCloseConnection()
            }
        }

        // Set up timeout if needed
        timeoutMs?.let {
            CoroutineScope(Dispatchers.IO).launch {
                scanLog.d{"launch timer"}
                delay(it.toLong())
                scanLog.d{"launch timer end"}
                synchronized(this@CodeScannerUsbSerial) {
                    // A scan that already ended, even by a read at this moment, leaves the timer
                    // nothing to do; a later scan has its own. The job, the port and the field are
                    // done with before the resume, after which the caller may start its next scan
                    // at once.
                    if (_scanContinuation !== continuation) return@launch
                    _ioJob?.cancel()
                    tryCloseConnection()
                    _scanContinuation = null
                    continuation.resume(
                        CodeScannerResult(
                            status = CodeScannerStatus.faild,
                            message = "Timeout"
                        )
                    )
                }
            }
        }
    }

    internal fun tryCloseConnection() {
        try{
            log.d{"tryCloseConnection"}
            _currentConnection?.close()
            _currentConnection = null
            log.d{"tryCloseConnection closed"}
        }
        catch(e: Exception){
            log.e(e){"tryCloseConnection"}
        }
    }
    
    /**
     * Cancels the ongoing scan request.
     */
    override suspend fun cancel(): Boolean {
        log.d{"cancel"}
        // Cancel the IO job and resolve the pending scan, last, as its caller may then start the
        // next scan at once.
        synchronized(this) {
            val scanContinuation = _scanContinuation
            if (scanContinuation?.isActive == true) {
                _scanContinuation = null
                _ioJob?.cancel()
                tryCloseConnection()
                scanContinuation.resume(
                    CodeScannerResult(
                        status = CodeScannerStatus.canceled,
                        message = "cancelled"
                    )
                )
                // Returns true only when a scan was actually pending.
                return true
            }
        }
        return false
    }

    override fun close() {
        log.d{"close"}
        _isClosed = true
        context.unregisterReceiver(receiver) // Clean up
        disconnect() // Close active connection
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {            
            when (intent?.action) {
                // The reply's extras are not read; all attached devices are probed again instead.
                ACTION_USB_PERMISSION -> {
                    // Handle permission response
                    tryConnect()
                }

                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    // Handle new device attachment
                    val device = IntentCompat.getParcelableExtra(
                        intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java
                    )
                    // A newly attached device is taken only while none is connected.
                    if ((null !=  device) && (null == _currentDevice)) {
                        if (isSupported(device)) {
                            log.d{"USB device attached"}
                            tryConnect(device)
                        }
                    }
                }

                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // Handle device disconnection
                    val device = IntentCompat.getParcelableExtra(
                        intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java
                    )
                    // Detaching any other device leaves the current connection alone.
                    if (device == _currentDevice) {
                        log.w{"USB device detached"}
                        disconnect()
                    }
                }
            }
        }
    }

    private fun isSupported(device: UsbDevice): Boolean{
        // An empty list means no device is ever accepted.
        if(supportedDevices.isEmpty()){
            return false
        }
        
        for((vendorID, productId) in supportedDevices){
            if ((device.vendorId == vendorID) && (device.productId == productId)) 
                return true
        }

        return false
    }

    private fun tryConnect() {
        log.d{"tryConnect"}
        try {
            // Find all available drivers from attached devices.
            val availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(_usbManager)
            log.d{"Found drivers ${availableDrivers.size}"}

            // Try to connect to every supported device.
            for (availableDriver in availableDrivers) {
                if(isSupported(availableDriver.device)){
                    // Each successful connect overwrites _currentDevice, so the last supported
                    // device with permission wins.
                    tryConnect(availableDriver.device)
                }
                else{
                    log.d{"Device unsupported ${availableDriver.device.vendorId} ${availableDriver.device.productId} ${availableDriver.device.deviceName}"}
                }
            }
        } catch (e: Exception) {
            log.e(e){"tryConnect"}
        }
    }

    @SuppressLint("InlinedApi")
    private val permissionIntent: PendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(ACTION_USB_PERMISSION),
        PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Properties initialise in declaration order, so receiver and permissionIntent must stay
     * declared above this block. Otherwise they would still be null when registered or used here.
     */
    init {
        log.d{"Init"}
        val filter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Registered here and unregistered in close, so close must be called once per instance.
        context.registerReceiver(
            receiver,
            filter,
            Context.RECEIVER_NOT_EXPORTED // Only for internal broadcasts
        )

        log.d{"tryConnect"}
        tryConnect()
    }



    /**
     * Only checks that the device can be probed and opened, then closes it again. The serial port
     * itself is opened per scan.
     */
    private fun tryConnect(device: UsbDevice) {
        val deviceLog = log.withTag("${log.tag} (${device.vendorId} ${device.productId} ${device.deviceName})")
        deviceLog.d{ "tryConnect" }


        val driver = UsbSerialProber.getDefaultProber().probeDevice(device)

        if (null == driver || driver.ports.isEmpty()) {
            deviceLog.e{"Driver not found"}
            return
        }

        if (_usbManager.hasPermission(device)) {
            val port = driver.ports.firstOrNull()
            if (null == port) {
                deviceLog.e{"No serial port found"}
                return
            }

            try {
                // Get connection
                val connection = _usbManager.openDevice(device)

                if (null == connection) {
                    deviceLog.e{"Failed to open device"}
                }
                else {
                    deviceLog.i{"Device connected"}
                    connection.close()
                    _currentDevice = device
                }
            } catch (e: Exception) {
                deviceLog.e(e){"tryConnect"}
            } finally {
                deviceLog.d{"finally"}
            }
            
            
        } else {
            deviceLog.e{"No permission for USB Device"}
            // Request permission
            _usbManager.requestPermission(driver.device, permissionIntent)
            return
        }
    }

    private fun disconnect() {
        log.d{"disconnect"}
        _ioJob?.cancel()
        // Clearing the device makes state() report disconnected and makes later scans fail with
        // "Device not available".
        _currentDevice = null

        // Cleared and closed before the resume, as the caller may then start the next scan at once.
        synchronized(this) {
            val scanContinuation = _scanContinuation
            _scanContinuation = null
            tryCloseConnection()
            if (scanContinuation?.isActive == true) {
                scanContinuation.resume(
                    CodeScannerResult(
                        status = CodeScannerStatus.faild,
                        message = "Device disconnected"
                    )
                )
            }
        }
    }

    companion object {
        const val ACTION_USB_PERMISSION = "hippo.webterminal.android.ACTION_USB_PERMISSION"
    }

}
