/*
 * Defines two text-only Russian button bodies, an OK label and a cancel label, as RowScope lambdas
 * that fit a Material3 button's content slot.
 */
package hippo.webterminal.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@JvmSynthetic
internal val progressOkButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
  Text("ОК")
}

@JvmSynthetic
internal val progressCancelButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
  Text("Отмена")
}
