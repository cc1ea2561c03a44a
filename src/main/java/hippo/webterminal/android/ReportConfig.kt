/*
 * Serializable report settings whose defaults set a 600-second (ten-minute) report period and a
 * 60-second alive period.
 */
package hippo.webterminal.android

import kotlinx.serialization.Serializable

@Serializable
data class ReportConfig(
    val url: String = "http://192.168.21.11:3050",
    val reportPeriodSec: Int = 60 * 10,
    val alivePeriodSec: Int = 60,
    val logServer: String = "https://logs.example/log",
) {

}
