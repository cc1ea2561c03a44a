/*
 * Supplies the settings screen's Russian title, a back icon and five button bodies as stored
 * composable lambdas. The title and icon take no receiver. The rest run in a RowScope, so the save
 * body's check icon and label sit in one row, while the other buttons show text alone.
 */
package hippo.webterminal.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@JvmSynthetic
internal val settingsTitle: @Composable() () -> Unit = @Composable {
  Text("Настройки")
}

@JvmSynthetic
internal val settingsBackIcon: @Composable()  () -> Unit = @Composable {
  // The auto-mirrored arrow flips direction in right-to-left layouts, so back still points toward
  // the start edge.
  Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

@JvmSynthetic
internal val settingsSaveButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
  Icon(imageVector = Icons.Default.Check, contentDescription = "Save")
  Text("Сохранить изменения")
}

@JvmSynthetic
internal val settingsTestPurchaseButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
  Text("Тест покупка и возврат на 1руб")
}

@JvmSynthetic
internal val settingsReportButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
  Text("Отчет")
}

@JvmSynthetic
internal val settingsScanTestButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
  Text("Тест сканирования")
}

@JvmSynthetic
internal val settingsShowIpButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
  Text("Показать мои ip-адреса")
}
