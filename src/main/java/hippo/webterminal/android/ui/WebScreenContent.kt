package hippo.webterminal.android.ui

import androidx.compose.runtime.Composable

// Empty content slot
@JvmSynthetic
internal val webScreenEmptyContent: @Composable() () -> Unit = @Composable {
}
