/*
 * Shows a full-screen image loaded asynchronously from an optional URI and cropped to fill the
 * screen, where a tap anywhere logs a debug message and runs an optional action; the preview
 * renders it with defaults inside the app theme.
 */
package hippo.webterminal.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.tooling.preview.Preview

import co.touchlab.kermit.Logger

import coil3.compose.rememberAsyncImagePainter

import hippo.webterminal.android.ui.theme.HippoWebTerminalTheme

@Composable
fun ErrorScreen(
    imageUri: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first, then full size and click handling are added on top.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clickable {
                Logger.withTag("ErrorScreen").d { "Click" }
                // With no action given, a tap is only logged.
                onAction?.invoke()
            },
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = rememberAsyncImagePainter(imageUri),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

@Preview
@Composable
fun ErrorScreenPreview() {
    HippoWebTerminalTheme {
        ErrorScreen()
    }
}
