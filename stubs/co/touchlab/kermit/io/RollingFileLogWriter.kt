// Replacement for Kermit's io module (not served by the registry): a LogWriter that appends each
// line to <logFilePath>/<logFileName>.log and, past rollOnSize bytes, moves that file to
// <logFileName>-1.log and starts a new one.
package co.touchlab.kermit.io

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.writeString

data class RollingFileLogWriterConfig(
    val logFileName: String,
    val logFilePath: Path,
    val rollOnSize: Long = 10L * 1024 * 1024,
)

class RollingFileLogWriter(private val config: RollingFileLogWriterConfig) : LogWriter() {
    private val file = Path(config.logFilePath, "${config.logFileName}.log")
    private val previous = Path(config.logFilePath, "${config.logFileName}-1.log")
    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        val line = buildString {
            append("${time.format(Date())} ${severity.name.first()} $tag: $message\n")
            throwable?.let { append(it.stackTraceToString()).append('\n') }
        }
        synchronized(this) {
            SystemFileSystem.createDirectories(config.logFilePath)
            val size = SystemFileSystem.metadataOrNull(file)?.size ?: 0L
            if (size > 0 && size + line.length > config.rollOnSize) {
                SystemFileSystem.atomicMove(file, previous)
            }
            SystemFileSystem.sink(file, append = true).buffered().use { it.writeString(line) }
        }
    }
}
