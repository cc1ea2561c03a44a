/*
 * Shows a modal dialog that runs `data.task` once on the IO dispatcher and reports its progress,
 * result or error. The task coroutine and the button handlers share the remembered `result`,
 * `error`, `isRunning` and `isCancelling` state. When `isRunning` turns false, the spinner gives
 * way to the outcome and the Cancel button gives way to OK. Cancelling goes through
 * `data.onTaskCancel`, either from a dismiss request or from the Cancel button. Back presses and
 * taps outside the dialog never dismiss it.
 */
package hippo.webterminal.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import co.touchlab.kermit.Logger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

@Composable
fun ProgressDialog(
    data: DialogData? = null,
    onDismiss: () -> Unit
) {
    // With null data nothing is shown and no task is started.
    if (data == null) return

    val logger = remember { Logger.withTag("ProgressDialog") }
    var result by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts true so the spinner and Cancel button appear on the first frame; it turns false in
    // the task's finally block or once the Cancel handler's `onTaskCancel` returns or throws.
    var isRunning by remember { mutableStateOf(true) }
    var isCancelling by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val job = remember { SupervisorJob(scope.coroutineContext[Job]) }

    // The Unit key runs this effect once per entry into composition, so recompositions caused by
    // the state writes below do not relaunch the task.
    LaunchedEffect(Unit) {
        // Passing job replaces the scope's own Job, so the task runs as a child of this
        // SupervisorJob, itself a child of the composition scope's: it ends when the dialog
        // leaves the composition.
        scope.launch(job) {
            withContext(Dispatchers.IO) {
                // CancellationException is caught ahead of Exception because it is a subclass and
                // would otherwise fall into the generic branch; a cancelled task therefore shows
                // the fixed cancelled text rather than the exception message.
                try {
                    logger.d { "task launch" }
                    // The task receives the IO coroutine scope, and the string it returns becomes
                    // the text shown on completion.
                    result = data.task(this)
                    logger.d { "task complete" }
                } catch (e: CancellationException) {
                    logger.d { "task canceled $e" }
                    error = "Отменено"
                } catch (e: Exception) {
                    logger.d { "task error $e" }
                    error = e.message ?: "Ошибка"
                } finally {
                    // Runs on success, failure and cancellation alike.
                    isRunning = false
                }
            }
        }
    }

    AlertDialog(
        onDismissRequest = {
            logger.d { "onDismissRequest $isRunning" }
            if (isRunning) {
                // Blocks the calling thread until `onTaskCancel` returns, so cancellation is
                // requested before `onDismiss` runs.
                runBlocking {
                    data.onTaskCancel()
                }
            }
            onDismiss()
        },
        confirmButton = {
            if (!isRunning) {
                // Offered only after the task has ended.
                TextButton(onClick = {
                    logger.d { "confirmButton $isRunning" }
                    onDismiss()
                }) { Text("OK") }
            }
        },
        dismissButton = {
            if (isRunning) {
                // Setting `isCancelling` disables this button after the first press and swaps the
                // progress text.
                TextButton(
                    onClick = {
                        logger.d { "dismissButton $isRunning"}
                        isCancelling = true
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                data.onTaskCancel() // вызываем отмену
                            } catch (e: Exception) {
                                logger.e(e) { "dismissButton onTaskCancel" }
                            }
                            // Reached after `onTaskCancel` returns or throws, so OK can appear
                            // before the task's own finally block runs.
                            isRunning = false
                        }
                    },
                    enabled = !isCancelling
                ) {
                    Text("Отмена")
                }
            }
        },
        title = {
            Text(data.title)
        },
        text = {
            if (isRunning) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(if (isCancelling) "Отменяется..." else data.progressText)
                }
            } else if (result != null) {
                // The result is checked before the error, so when both are set, the result is
                // shown.
                Text("${data.completeText}:\n$result")
            } else if (error != null) {
                Text("Ошибка:\n$error")
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    )
}
