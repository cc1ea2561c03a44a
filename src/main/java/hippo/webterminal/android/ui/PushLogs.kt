/*
 * Lets the user describe a problem in a dialog and then uploads a ZIP to the given server. The ZIP
 * holds the app's log.log, text from SystemInfoHelper.buildSystemInfo and a logcat dump, and it is
 * posted with the comment as multipart form data. Three remembered states (dialog open, comment
 * text, sending) drive the UI: while sending, the buttons are disabled and dismissal is ignored.
 * sendLogs runs on Dispatchers.IO inside a scope tied to the composable. Whether it returns or
 * throws decides between closing the dialog and showing an error toast.
 */
package hippo.webterminal.android.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

@Composable
fun PushLogsButton(
    server: String,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The comment is never cleared, so reopening the dialog after a send shows the previous text.
    var isDialogOpen by remember { mutableStateOf(false) }
    var comment by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }

    // ----- Basic button that opens the dialog -----
    Button(
        onClick = { isDialogOpen = true },
        modifier = modifier,
        enabled = !isSending,
        colors = colors
    ) { Text("Logs") }

    // ----- Modal dialog -----
    if (isDialogOpen) {
        // Dismiss requests such as outside taps or back are ignored while sending, so the dialog
        // cannot vanish mid-upload.
        AlertDialog(
            onDismissRequest = { if (!isSending) isDialogOpen = false },

            // Confirm → launches logic
            confirmButton = {
                TextButton(
                    enabled = !isSending,
                    onClick = {
                        isSending = true
                        val path =
                            context.getExternalFilesDir(null)?.path ?: context.filesDir.path
                        val logs = listOf(File(path, "log.log"))

                        scope.launch {
                            // After withContext returns, the toast and state writes run back on
                            // the scope's own context rather than the IO dispatcher.
                            try {
                                withContext(Dispatchers.IO) {
                                    // A platform line is prefixed to the comment; typing "crash on
                                    // login" sends "Android\r\ncrash on login".
                                    sendLogs(context, server, "Android\r\n" + comment, logs)
                                }
                                Toast.makeText(
                                    context,
                                    "Логи отправлены",
                                    Toast.LENGTH_SHORT
                                ).show()
                                // The dialog closes only on success, so after a failure it stays
                                // open and can be resent with the same text.
                                isDialogOpen = false
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Toast.makeText(
                                    context,
                                    "Ошибка отправки: ${e.message}",
                                    Toast.LENGTH_LONG
                                ).show()
                            } finally {
                                // Runs on both outcomes, so the buttons are always re-enabled once
                                // the attempt ends.
                                isSending = false
                            }
                        }
                    }
                ) { Text("Отправить", color = MaterialTheme.colorScheme.error) }
            },

            // Dismiss → Close dialog
            dismissButton = {
                TextButton(
                    enabled = !isSending,
                    onClick = { if (!isSending) isDialogOpen = false }
                ) { Text("Закрыть") }
            },

            title = { Text("Тип проблемы") },

            text = {
                Column {
                    OutlinedTextField(
                        value = comment,
                        onValueChange = { comment = it },
                        label = {
                            Text(
                                "Опишите, пожалуйста, в какой конкретно момент\r\n" +
                                        "возникла проблема\r\n" +
                                        "Сопроводите описание скриншотом\r\n" +
                                        "(screenshot) для ускорения решения\r\n" +
                                        "Приложите файл log.log из директории:\r\n" +
                                        "/storage/emulated/0/Android/data/hippo" +
                                        ".webterminal.android/files"
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 120.dp)
                    )

                    // The spinner is shown only while an upload is in progress.
                    if (isSending) {
                        Spacer(Modifier.height(16.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top
                        ) { CircularProgressIndicator() }

                    }
                }
            }
        )
    }
}

/**
 * Although suspend, this does blocking file, process and network work without switching
 * dispatchers, so callers must move it off the main thread. It throws on an empty list, on I/O
 * failure and on a non-2xx response.
 */
suspend fun sendLogs(
    context: Context,
    serverUrl: String,
    comment: String,
    logFiles: List<File>
) {
    // Throws IllegalArgumentException on an empty list. A list with only missing files still
    // passes, and its ZIP then holds just the system info and logcat entries.
    require(logFiles.isNotEmpty()) { "No log files to send" }

    // 1. Create temporary ZIP file
    val zipFile = File.createTempFile("logs_", ".zip", context.cacheDir)
    // The finally block deletes the temporary ZIP whether zipping or uploading fails.
    try {
        val client = OkHttpClient()

        // The nested use blocks close the ZipOutputStream, which writes the central directory,
        // before the upload reads the file.
        FileOutputStream(zipFile).use { fos ->
            ZipOutputStream(fos).use { zos ->

                // Application log files
                for (file in logFiles) {
                    // Missing files are skipped silently rather than failing the send.
                    if (!file.exists()) continue
                    // Entries use the bare file name, so two files with the same name make
                    // ZipOutputStream throw a ZipException for the duplicate entry.
                    zos.putNextEntry(ZipEntry(file.name))
                    file.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                }

                // System & toolchain info (using helper)
                zos.putNextEntry(ZipEntry("system-info.txt"))
                zos.write(SystemInfoHelper.buildSystemInfo(context).toByteArray())
                zos.closeEntry()

                // Logcat dump
                zos.putNextEntry(ZipEntry("logcat.txt"))
                // Writes into the entry that is already open. Its failures end up as text inside
                // that entry instead of aborting the ZIP.
                dumpLogcat(zos)
                zos.closeEntry()
            }
        }

        // 2. Assemble multipart/form-data body
        val mediaType = "application/zip".toMediaType()
        // This body reads the file when the request is sent, which is why deletion waits until
        // after execute.
        val filePart = zipFile.asRequestBody(mediaType)

        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("comment", comment)
            .addFormDataPart("file", "logs.zip", filePart)
            .build()

        val request = Request.Builder()
            .url(serverUrl)
            .post(requestBody)
            .build()

        // 3. Execute HTTP request
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The message, e.g. "Unexpected HTTP 500", is what the dialog's error toast
                // displays.
                throw RuntimeException("Unexpected HTTP ${response.code}")
            }
        }
    } finally {
        // 4. Cleanup temporary ZIP
        zipFile.delete()
    }
}

/** Dumps device logcat (threadtime format) into the given ZipOutputStream */
@Throws(IOException::class)
private fun dumpLogcat(zos: ZipOutputStream) {
    try {
        // -d dumps the current buffer and exits instead of following it, so the copy below
        // terminates.
        val proc = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "threadtime"))
        // Only standard output is copied; stderr is not read.
        proc.inputStream.use { it.copyTo(zos) }
        // Waits until the process has ended; its exit code is ignored.
        proc.waitFor()
    } catch (e: Exception) {
        // Any failure is recorded as a line in logcat.txt, after whatever output was already
        // copied.
        zos.write("logcat error: ${e.message}\n".toByteArray())
    }
}
