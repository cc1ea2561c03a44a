// Replacement for the usb-serial-for-android library (not served by the registry), with the members
// the app calls. A device is taken as a serial port when one of its interfaces has a bulk IN
// endpoint (a CDC data interface, say); the port claims that interface and reads the endpoint.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}

interface UsbSerialPort : Closeable {
    fun open(connection: UsbDeviceConnection)

    /** Reads what the device sends next into dest; a timeout of 0 waits until data arrives. */
    fun read(dest: ByteArray, timeout: Int): Int
}

class UsbSerialProber private constructor() {
    fun probeDevice(device: UsbDevice?): UsbSerialDriver? {
        if (device == null) return null
        val dataInterface = (0 until device.interfaceCount).map(device::getInterface)
            .firstOrNull { bulkIn(it) != null } ?: return null
        return object : UsbSerialDriver {
            override val device: UsbDevice = device
            override val ports = listOf<UsbSerialPort>(BulkInPort(dataInterface))
        }
    }

    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.mapNotNull(::probeDevice)

    private class BulkInPort(private val dataInterface: UsbInterface) : UsbSerialPort {
        private var connection: UsbDeviceConnection? = null
        private var endpoint: UsbEndpoint? = null
        private var request: UsbRequest? = null
        private var closed = false

        // A second open is not refused here, unlike the library's port, which throws that it is
        // already open.
        @Synchronized
        override fun open(connection: UsbDeviceConnection) {
            if (closed) throw IOException("Port closed")
            if (!connection.claimInterface(dataInterface, true)) throw IOException("Could not claim the data interface")
            val endpoint = bulkIn(dataInterface)!!
            val request = UsbRequest()
            if (!request.initialize(connection, endpoint)) throw IOException("Could not initialise the USB request")
            this.connection = connection
            this.endpoint = endpoint
            this.request = request
        }

        override fun read(dest: ByteArray, timeout: Int): Int {
            val connection = connection ?: throw IOException("Port not open")
            val request = request!!
            // One packet at a time: a bulk IN transfer ends with the device's packet.
            val buffer = ByteBuffer.allocate(minOf(dest.size, endpoint!!.maxPacketSize))
            if (!request.queue(buffer)) throw IOException("Read failed")
            val done = if (timeout == 0) connection.requestWait() else connection.requestWait(timeout.toLong())
            if (done !== request) throw IOException("Read failed")
            val count = buffer.position()
            buffer.flip()
            buffer.get(dest, 0, count)
            return count
        }

        // A second close returns quietly here, where the library's port throws that it is already
        // closed.
        @Synchronized
        override fun close() {
            closed = true
            val connection = connection ?: return
            this.connection = null
            request?.close()
            connection.releaseInterface(dataInterface)
            connection.close()
        }
    }

    companion object {
        @JvmStatic
        fun getDefaultProber() = UsbSerialProber()

        private fun bulkIn(usbInterface: UsbInterface): UsbEndpoint? =
            (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint).firstOrNull {
                it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_IN
            }
    }
}
