/*
 * Supplies a reusable button body: a close icon followed by a Russian cancel label, placed side by
 * side because the lambda runs in a RowScope.
 */
package hippo.webterminal.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@JvmSynthetic
internal val scannerCancelButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
  Icon(imageVector = Icons.Default.Close, contentDescription = "Cancel")
  Text("Отмена")
}
