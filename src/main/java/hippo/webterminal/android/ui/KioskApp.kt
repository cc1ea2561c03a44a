/*
 * Root composable that collects config, mode and error flows from the view model and stacks
 * screens in a full-size box, where later children draw over earlier ones. The web screen is
 * always present, with error, settings and lock overlays shown according to that state. It also
 * gives the view model the hosting activity for the composition's lifetime.
 */
package hippo.webterminal.android.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import co.touchlab.kermit.Logger
import hippo.webterminal.android.KioskViewModel
import hippo.webterminal.android.Mode

@Composable
fun KioskApp(viewModel: KioskViewModel) {
    // Each collected value recomposes this function when its flow emits, so the overlays follow
    // the view model's state.
    val config by viewModel.config.collectAsState()
    val mode by viewModel.mode.collectAsState()
    val hasError by viewModel.hasError.collectAsState()

    val logger = Logger.withTag("KioskApp")
    val activity = LocalActivity.current

    // The view model holds the hosting activity only while this composition is active
    DisposableEffect(Unit) {
        logger.d { "Setup Activity" }
        viewModel.activity = activity

        // With a Unit key, the effect does not re-run on recomposition, and this cleanup runs only
        // when the composition leaves.
        onDispose {
            logger.d { "Reset Activity" }
            viewModel.activity = null
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Declared first, the web screen sits underneath and stays composed in every mode, so the
        // overlays cover it rather than replace it.
        WebScreen(viewModel)

        AnimatedVisibility(hasError, enter = fadeIn(), exit = fadeOut()) {
            ErrorScreen(config.browser.errorImageUrl, { viewModel.lock() })
        }

        // Settings appear and disappear without animation, unlike the error and lock overlays.
        if (mode == Mode.Settings) {
            SettingsScreen(viewModel)
        }

        // Declared last, the lock screen draws above every other layer, including the error
        // overlay.
        AnimatedVisibility(
            mode == Mode.Lock,
            enter = slideInHorizontally() + fadeIn(),
            exit = slideOutHorizontally() + fadeOut(),
        ) {
            LockScreen(config.lock.imageUrl, { viewModel.unlock() })
        }
    }
}
