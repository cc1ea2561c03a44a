/*
 * Builds plain text listing each network interface by name, each followed by its addresses, one
 * per tab-indented line.
 */
package hippo.webterminal.android.ui

import java.net.NetworkInterface

suspend fun networkInterfacesInfo(): String {

    val sb = StringBuilder()

    NetworkInterface.getNetworkInterfaces().asSequence().forEach { iface ->
        sb.apply {
            appendLine("Интерфейс ${iface.name}")
            iface.inetAddresses.asSequence().forEach {
                // hostAddress gives the textual address form.
                appendLine("\t${it.hostAddress}")
            }
        }
    }

    return sb.toString()
}
