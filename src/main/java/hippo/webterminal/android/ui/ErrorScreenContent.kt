/*
 * Stores a parameterless composable lambda that only draws ErrorScreen with its defaults.
 */
package hippo.webterminal.android.ui

import androidx.compose.runtime.Composable

@JvmSynthetic
internal val errorScreenContent: @Composable() () -> Unit = @Composable {
  ErrorScreen()
}
