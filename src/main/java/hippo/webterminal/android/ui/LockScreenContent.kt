/*
 * Stores a parameterless composable lambda that draws LockScreen stretched to fill all the space
 * its parent offers.
 */
package hippo.webterminal.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@JvmSynthetic
internal val lockScreenContent: @Composable() () -> Unit = @Composable {
  LockScreen(modifier = Modifier.fillMaxSize())
}
