package hippo.webterminal.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The app's theme: Material 3 with its default colours and type.
 */
@Composable
fun HippoWebTerminalTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
