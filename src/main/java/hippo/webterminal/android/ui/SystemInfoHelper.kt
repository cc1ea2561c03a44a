/*
 * Assembles a diagnostic text report. buildSystemInfo writes three headed sections into one shared
 * StringBuilder by calling the private append helpers in fixed order, with a blank line after
 * each, and then stamps the time. The application and USB helpers catch their own exceptions and
 * write an error marker instead, so a failure there still leaves the other sections intact. USB
 * class and code numbers pass through formatClass and formatCode, which print the decimal value
 * beside its hex form and, for classes, a name looked up by usbClassName.
 */
package hippo.webterminal.android.ui

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Формирует читаемый текст с системной информацией:
 * - приложение (версия),
 * - устройство Android,
 * - список всех подключенных USB-устройств с их интерфейсами и метаданными.
 *
 * Формат — простой, человекочитаемый. В конце добавляется время снимка в UTC (RFC3339, ms).
 */
object SystemInfoHelper {

    /**
     * The Context is needed only for the package lookup and the USB service; the device section
     * reads Build constants.
     */
    fun buildSystemInfo(context: Context): String {
        val sb = StringBuilder()

        sb.appendLine("=== Application ===")
        appendAppInfo(context, sb)
        sb.appendLine()

        sb.appendLine("=== Device ===")
        appendDeviceInfo(sb)
        sb.appendLine()

        sb.appendLine("=== USB Devices ===")
        appendUsbDevices(context, sb)
        sb.appendLine()

        // Locale.US keeps the digits ASCII whatever the device locale is, and the UTC zone makes
        // the literal 'Z' suffix truthful; a new formatter per call means none is shared across
        // threads.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val generatedAt = fmt.format(Date())
        sb.appendLine("Generated at (UTC): $generatedAt")

        return sb.toString()
    }

    private fun appendAppInfo(context: Context, sb: StringBuilder) {
        try {
            val pm = context.packageManager
            val pkg = context.packageName
            // Flags 0 asks for no extra package details; a lookup failure falls to the catch
            // below, which writes one marker line.
            val pInfo = pm.getPackageInfo(pkg, 0)
            sb.appendLine("Package:  $pkg")
            sb.appendLine("Version:  ${pInfo.versionName} (${pInfo.longVersionCode})")
        } catch (e: Exception) {
            sb.appendLine("Package info: <error: ${e.message}>")
        }
    }

    private fun appendDeviceInfo(sb: StringBuilder) {
        sb.appendLine("Brand:        ${Build.BRAND}")
        sb.appendLine("Model:        ${Build.MODEL}")
        sb.appendLine("Device:       ${Build.DEVICE}")
        sb.appendLine("Manufacturer: ${Build.MANUFACTURER}")
        sb.appendLine("Product:      ${Build.PRODUCT}")
        sb.appendLine("Android:      ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        sb.appendLine("Hardware:     ${Build.HARDWARE}")
        // joinToString uses its default ", " separator.
        sb.appendLine("ABI:          ${Build.SUPPORTED_ABIS?.joinToString()}")
    }

    private fun appendUsbDevices(context: Context, sb: StringBuilder) {
        try {
            // as? yields null instead of throwing when the service is missing or of another type,
            // which the check below reports.
            val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            if (usbManager == null) {
                sb.appendLine("<UsbManager not available>")
                return
            }

            // deviceList is a map keyed by device name; only its values are listed.
            val deviceList = usbManager.deviceList.values
            if (deviceList.isEmpty()) {
                sb.appendLine("<no usb devices>")
                return
            }

            deviceList.forEach { device: UsbDevice ->
                sb.appendLine("Device: ${device.deviceName}")
                // %04X zero-pads to four uppercase hex digits, so vendorId 1234 prints as 04D2.
                sb.appendLine("  VID:PID:        ${String.format("%04X:%04X", device.vendorId, device.productId)}")
                sb.appendLine("  Manufacturer:   ${device.manufacturerName ?: "<unknown>"}")
                sb.appendLine("  Product:        ${device.productName ?: "<unknown>"}")
                // Reading the serial can throw SecurityException without device permission;
                // catching it inline keeps the remaining lines for this device.
                sb.appendLine("  Serial:         ${try { device.serialNumber ?: "<unknown>" } catch (e: SecurityException) { "<no permission>" } catch (e: Exception) { "<error: ${e.message}>" }}")
                sb.appendLine("  Version:        ${device.version}")
                sb.appendLine("  Class:          ${formatClass(device.deviceClass)}")
                sb.appendLine("  Subclass:       ${formatCode(device.deviceSubclass)}")
                sb.appendLine("  Protocol:       ${formatCode(device.deviceProtocol)}")
                sb.appendLine("  Configurations: ${device.configurationCount}")
                sb.appendLine("  Interfaces:     ${device.interfaceCount}")

                // Interfaces are indexed from 0 to interfaceCount - 1.
                for (i in 0 until device.interfaceCount) {
                    val iface: UsbInterface = device.getInterface(i)
                    val alt = iface.alternateSetting
                    val name = iface.name ?: "-"
                    sb.appendLine("    [$i] id=${iface.id} alt=$alt name=$name class=${formatClass(iface.interfaceClass)} subclass=${formatCode(iface.interfaceSubclass)} protocol=${formatCode(iface.interfaceProtocol)} endpoints=${iface.endpointCount}")
                }

                // Есть ли у приложения разрешение на доступ к устройству
                val hasPermission = usbManager.hasPermission(device)
                // hasPermission only reports the current grant and does not ask the user for one.
                sb.appendLine("  Permission:     $hasPermission")
                sb.appendLine()
            }
        } catch (e: Exception) {
            // A failure partway through leaves the lines already written for earlier devices in
            // place.
            sb.appendLine("<usb detect error: ${e.message}>")
        }
    }

    private fun formatCode(code: Int): String {
        // The decimal is interpolated before String.format runs, so 10 becomes "10/0x0A".
        return String.format("$code/0x%02X", code)
    }

    private fun formatClass(code: Int): String {
        val name = usbClassName(code) ?: "?"
        // For example, 3 gives "3 (0x03, HID)", and an unlisted 4 gives "4 (0x04, ?)".
        return String.format("$code (0x%02X, %s)", code, name)
    }

    /**
     * Returns null for any code not listed, which formatClass shows as "?".
     */
    private fun usbClassName(code: Int): String? {
        return when (code) {
            0x00 -> "Use Interface"
            0x01 -> "Audio"
            0x02 -> "CDC-Control"
            0x03 -> "HID"
            0x05 -> "Physical"
            0x06 -> "Image"
            0x07 -> "Printer"
            0x08 -> "Mass Storage"
            0x09 -> "Hub"
            0x0A -> "CDC-Data"
            0x0B -> "Smart Card"
            0x0D -> "Content Security"
            0x0E -> "Video"
            0x0F -> "Personal Healthcare"
            0x10 -> "Audio/Video"
            0x11 -> "Billboard"
            0xDC -> "Diagnostic"
            0xE0 -> "Wireless Controller"
            0xEF -> "Miscellaneous"
            0xFE -> "Application Specific"
            0xFF -> "Vendor Specific"
            else -> null
        }
    }
}
