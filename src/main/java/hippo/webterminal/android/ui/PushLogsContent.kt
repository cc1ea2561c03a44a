/*
 * Supplies Russian text for a log-sending flow as composable slots. Three RowScope lambdas serve
 * as button bodies, while the title and comment label take no receiver and suit plain slots such
 * as a dialog title or field label. @JvmSynthetic hides all five from Java callers.
 */
package hippo.webterminal.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@JvmSynthetic
internal val pushLogsButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
  Text("Отправить лог в поддержку")
}

@JvmSynthetic
internal val pushLogsSendButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
  Text("Отправить")
}

@JvmSynthetic
internal val pushLogsCancelButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
  Text("Отмена")
}

@JvmSynthetic
internal val pushLogsTitle: @Composable()  () -> Unit = @Composable {
  Text("Отправка логов")
}

@JvmSynthetic
internal val pushLogsCommentLabel: @Composable()  () -> Unit = @Composable {
  Text("Комментарий")
}
