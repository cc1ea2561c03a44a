/*
 * Application entry point that, at process start, sets up remote logging and crash reporting,
 * turns on WebView debugging for debuggable builds, and installs two Kermit writers. After that,
 * each Logger call is written both to a rolling local file and to the remote log service. Hilt
 * generates the base class this class extends.
 */
package hippo.webterminal.android

import android.app.Application
import android.content.pm.ApplicationInfo
import android.webkit.WebView
import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import co.touchlab.kermit.io.RollingFileLogWriter
import co.touchlab.kermit.io.RollingFileLogWriterConfig
import com.bugfender.sdk.Bugfender
import dagger.hilt.android.HiltAndroidApp
import kotlinx.io.files.Path

@HiltAndroidApp(Application::class)
class App : Hilt_App(){
    override fun onCreate() {
        super.onCreate()
        // Initialize logging to Bugfender
        Bugfender.init(this, "YOUR_BUGFENDER_APP_KEY", false, true)
        Bugfender.enableCrashReporting()
        Bugfender.enableUIEventLogging(this)

        // Log files go to external storage when available, otherwise to internal storage
        val logPath = (getExternalFilesDir(null)?.path ?: filesDir.path).let(::Path)
        // FLAG_DEBUGGABLE is set only for debuggable builds, so release builds leave WebView
        // content inspection off.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // This replaces any earlier writers, and every message is passed to both writers below.
        Logger.setLogWriters(
            RollingFileLogWriter(RollingFileLogWriterConfig(
                logFileName = "log",
                logFilePath = logPath,
            )),
            object : LogWriter() {
                override fun log(
                    severity: Severity,
                    message: String,
                    tag: String,
                    throwable: Throwable?
                ) {
                    // The throwable is folded into the text by its toString, e.g. "connect failed
                    // java.io.IOException: timeout".
                    val fullMessage = if (throwable != null) "$message $throwable" else message
                    // The six Kermit severities map onto four levels: Verbose shares debug and
                    // Assert shares error.
                    when (severity) {
                        Severity.Verbose -> Bugfender.d(tag, fullMessage)
                        Severity.Debug -> Bugfender.d(tag, fullMessage)
                        Severity.Info -> Bugfender.i(tag, fullMessage)
                        Severity.Warn -> Bugfender.w(tag, fullMessage)
                        Severity.Error -> Bugfender.e(tag, fullMessage)
                        Severity.Assert -> Bugfender.e(tag, fullMessage)
                    }
                }
            }
        )

    }
}
