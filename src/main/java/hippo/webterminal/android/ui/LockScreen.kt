package hippo.webterminal.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The screen saver: the lock image over the whole screen, and a tap calls onAction. It looks and
 * acts as the error screen does, with its own image.
 */
@Composable
fun LockScreen(
    imageUri: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    ErrorScreen(imageUri, onAction, modifier)
}
