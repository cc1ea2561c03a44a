/*
 * Bundles a dialog's title, progress and completion texts, its suspend task and a cancel callback.
 */
package hippo.webterminal.android.ui

import kotlinx.coroutines.CoroutineScope

data class DialogData(
    val title: String,
    val progressText: String,
    val completeText: String,
    val task: suspend CoroutineScope.() -> String,
    val onTaskCancel: suspend () -> Unit,
)
