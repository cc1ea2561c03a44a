/*
 * Shows an editable form of the kiosk configuration that the view model exposes as a state flow,
 * and lets the operator save it or run device checks. Every field edits a local `draft` copy, and
 * the save button hands it to `updateConfig`. When the saved config changes, `draft` resets to
 * match it. The driver enums pick which fields are drawn for each device. Each action button opens
 * one shared `dialog` value, which carries a run lambda and a cancel lambda to `ProgressDialog`.
 * Clearing that value closes the dialog.
 */
package hippo.webterminal.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import co.touchlab.kermit.Logger
import com.google.accompanist.flowlayout.FlowRow
import com.google.accompanist.flowlayout.MainAxisAlignment
import hippo.webterminal.android.CodeScannerType
import hippo.webterminal.android.KioskViewModel
import hippo.webterminal.android.PosType
import java.net.NetworkInterface

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(kioskViewModel: KioskViewModel) {
    // One colour set shared by every action button below, so they all look the same; the save
    // button in the top bar uses the inverse colours.
    val colors = ButtonDefaults.buttonColors().copy(containerColor = Color(0xFF1F3A6E), contentColor = Color.White)
    // `remember` keeps one tagged logger across recompositions instead of building a new one each
    // pass.
    val logger = remember { Logger.withTag("SettingsScreen") }
    val config by kioskViewModel.config.collectAsState()
    // Edits go to a local copy until they are saved
    var draft by remember { mutableStateOf(config) }
    // Null means no dialog is shown; assigning a `DialogData` opens one, and `ProgressDialog`'s
    // callback sets it back to null.
    var dialog by remember { mutableStateOf<DialogData?>(null) }
    // `remember` captures `config` only on the first composition, so this effect keeps `draft` in
    // step with it. Whenever the saved config changes, including after `updateConfig` saves this
    // draft, `draft` is replaced and any unsaved edits are dropped. Once they match, `draft !=
    // config` is false and the save button hides.
    LaunchedEffect(config) { draft = config }
    // The navigation arrow only calls `lock()` and never saves, so leaving this way abandons the
    // draft.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки") },
                navigationIcon = { IconButton(onClick = { kioskViewModel.lock() }) { Text("←") } },
                actions = {
                    if (draft != config) {
                        // Saves the whole draft at once. The button is shown only while `draft`
                        // differs from `config` by `!=`, so reverting every edit hides it again.
                        Button(onClick = { kioskViewModel.updateConfig(draft) }, colors = ButtonDefaults.buttonColors().copy(
                            containerColor = Color.White, contentColor = Color(0xFF1F3A6E)
                        )) { Text("Сохранить") }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF1F3A6E), titleContentColor = Color.White,
                                                           navigationIconContentColor = Color.White)
            )
        }
    ) { padding ->
        Column(modifier = Modifier
            .padding(padding)
            .padding(16.dp)
            .verticalScroll(rememberScrollState())) {
            Group("Браузер") {
                // Each edit rebuilds the path from the root with nested `copy` calls and reassigns
                // `draft`. Assigning a new object is what triggers recomposition; mutating a
                // nested field in place would not.
                TextProperty("Адрес страницы", draft.browser.url) { draft = draft.copy(browser = draft.browser.copy(url = it)) }
                HorizontalDivider()
                TextProperty("Изображение при не доступной странице", draft.browser.errorImageUrl) { draft = draft.copy(browser = draft.browser.copy(errorImageUrl = it)) }
                HorizontalDivider()
                TextProperty("UserAgent", draft.browser.userAgent) { draft = draft.copy(browser = draft.browser.copy(userAgent = it)) }
                HorizontalDivider()
                BooleanProperty("Десктопный режим WebView", draft.browser.desktopMode) { draft = draft.copy(browser = draft.browser.copy(desktopMode = it)) }
                HorizontalDivider()
                BooleanProperty("Разрешить удаленное подключение DevTools", draft.browser.allowDevTools) { draft = draft.copy(browser = draft.browser.copy(allowDevTools = it)) }
            }
            HorizontalDivider(thickness = 2.dp)
            Group("Заставка") {
                // The value arrives from `IntProperty` as an Int and is stored unchanged; this
                // screen applies no range check to timeouts.
                IntProperty("Время простоя до перехода в заставку (сек)", draft.lock.idleTimeoutSec) { draft = draft.copy(lock = draft.lock.copy(idleTimeoutSec = it)) }
                HorizontalDivider()
                TextProperty("Изображение на заставке", draft.lock.imageUrl) { draft = draft.copy(lock = draft.lock.copy(imageUrl = it)) }
            }
            HorizontalDivider(thickness = 2.dp)
            Group("Терминал") {
                TextProperty("Идентификатора паркомата", draft.terminal.terminalId) { draft = draft.copy(terminal = draft.terminal.copy(terminalId = it)) }
                HorizontalDivider()
                TextProperty("Токен авторизации", draft.terminal.authToken) { draft = draft.copy(terminal = draft.terminal.copy(authToken = it)) }
            }
            HorizontalDivider(thickness = 2.dp)
            Group("Настройки") {
                BooleanProperty("Разрешить запуск настроек с ярлыка", draft.settings.allowEditFromActivity) { draft = draft.copy(settings = draft.settings.copy(allowEditFromActivity = it)) }
                HorizontalDivider()
                IntProperty("Время простоя в настройках до перехода в заставку (сек)", draft.settings.defaultIdleTimeoutSec) { draft = draft.copy(settings = draft.settings.copy(defaultIdleTimeoutSec = it)) }
            }
            HorizontalDivider(thickness = 2.dp)
            Group("Банковский терминал") {
                // Changing the driver copies only `type`, so the sub-settings of the other drivers
                // stay in the draft and return if the driver is switched back.
                ChoosePropertyEnum("Драйвер", draft.pos.type) { type -> draft = draft.copy(pos = draft.pos.copy(type = type)) }
                HorizontalDivider()
                // Only the fields of the selected driver are drawn. For example, choosing `DC`
                // shows its terminal id and currency code and hides the test flags.
                when (draft.pos.type) {
                    PosType.Test -> {
                        BooleanProperty("Доступен", draft.pos.test.isAvailable) { draft = draft.copy(pos = draft.pos.copy(test = draft.pos.test.copy(isAvailable = it))) }
                        HorizontalDivider()
                        BooleanProperty("Возвращать ошибку на продаже", draft.pos.test.errorOnSale) { draft = draft.copy(pos = draft.pos.copy(test = draft.pos.test.copy(errorOnSale = it))) }
                        HorizontalDivider()
                        BooleanProperty("Возвращать ошибку на возврате", draft.pos.test.errorOnReturn) { draft = draft.copy(pos = draft.pos.copy(test = draft.pos.test.copy(errorOnReturn = it))) }
                        HorizontalDivider()
                        BooleanProperty("Возвращать ошибку на отчете", draft.pos.test.errorOnReport) { draft = draft.copy(pos = draft.pos.copy(test = draft.pos.test.copy(errorOnReport = it))) }
                    }
                    PosType.DC -> {
                        TextProperty("Идентификатор терминала", draft.pos.dc.terminalId) { draft = draft.copy(pos = draft.pos.copy(dc = draft.pos.dc.copy(terminalId = it))) }
                        HorizontalDivider()
                        TextProperty("Код валюты", draft.pos.dc.currencyCode) { draft = draft.copy(pos = draft.pos.copy(dc = draft.pos.dc.copy(currencyCode = it))) }
                    }
                    PosType.OpenSDK -> {
                        // `OpenSDK` keeps its own `currencyCode`, separate from the one under
                        // `dc`, so editing one does not change the other.
                        TextProperty("Код валюты", draft.pos.openSdk.currencyCode) { draft = draft.copy(pos = draft.pos.copy(openSdk = draft.pos.openSdk.copy(currencyCode = it))) }
                    }
                }
                // `FlowRow` wraps the buttons onto a new line when the width is too narrow,
                // keeping them right-aligned.
                FlowRow(
                    modifier = Modifier.align(Alignment.End),
                    mainAxisAlignment = MainAxisAlignment.End,
                    mainAxisSpacing = 8.dp,
                    crossAxisSpacing = 4.dp
                ) {
                    // Terminal actions run only against the saved configuration
                    Button(
                        onClick = {
                            dialog = DialogData("Тест покупка и возврат на 1руб", "ожидайте", "Результат",
                                { kioskViewModel.posTest() }, { kioskViewModel.posCancel() })
                        },
                        enabled = config.pos == draft.pos,
                        colors = colors
                    ) { Text("Тест") }
                    // Has the same enable rule as the test button. Any unsaved change in the `pos`
                    // section disables both, including only switching the driver. Edits in other
                    // sections do not.
                    Button(
                        onClick = {
                            dialog = DialogData("Отчет", "ожидайте", "Результат",
                                { kioskViewModel.posReport() }, { kioskViewModel.posCancel() })
                        },
                        enabled = config.pos == draft.pos,
                        colors = colors
                    ) { Text("Отчет") }
                }
            }
            HorizontalDivider(thickness = 2.dp)
            Group("Сканер штирхкодов") {
                // As with the POS driver, switching the scanner type leaves the other types'
                // settings untouched in the draft.
                ChoosePropertyEnum("Драйвер", draft.codeScanner.type) { type -> draft = draft.copy(codeScanner = draft.codeScanner.copy(type = type)) }
                HorizontalDivider()
                when (draft.codeScanner.type) {
                    CodeScannerType.Test -> {
                        BooleanProperty("Доступен", draft.codeScanner.test.isAvailable) { draft = draft.copy(codeScanner = draft.codeScanner.copy(test = draft.codeScanner.test.copy(isAvailable = it))) }
                        HorizontalDivider()
                        BooleanProperty("Возвращать ошибку на сканировании", draft.codeScanner.test.errorOnScan) { draft = draft.copy(codeScanner = draft.codeScanner.copy(test = draft.codeScanner.test.copy(errorOnScan = it))) }
                        HorizontalDivider()
                        TextProperty("Результат сканирования", draft.codeScanner.test.scanResult) { draft = draft.copy(codeScanner = draft.codeScanner.copy(test = draft.codeScanner.test.copy(scanResult = it))) }
                    }
                    // The `HoneywellCDC`, `Newland` and `Mindeo` drivers have no extra fields on
                    // this screen. Only the type selector and the scan button appear for them.
                    CodeScannerType.HoneywellCDC -> {}
                    CodeScannerType.Newland -> {}
                    CodeScannerType.Mindeo -> {}
                    CodeScannerType.BuiltInCamera -> {
                        BooleanProperty("Показывать видоискатель", draft.codeScanner.builtInCamera.showPreview) { draft = draft.copy(codeScanner = draft.codeScanner.copy(builtInCamera = draft.codeScanner.builtInCamera.copy(showPreview = it))) }
                        HorizontalDivider()
                        // The callback logs the chosen id before storing it in the draft; the
                        // camera is not switched until the draft is saved.
                        ChooseBuiltInCamera("Камеры", draft.codeScanner.builtInCamera.cameraId) {
                            logger.d { "Change camera to $it" }
                            draft = draft.copy(codeScanner = draft.codeScanner.copy(builtInCamera = draft.codeScanner.builtInCamera.copy(cameraId = it)))
                        }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Absolute.Right, verticalAlignment = Alignment.Top) {
                    // This button is enabled only when the saved and draft `codeScanner` sections
                    // are equal, so a scan runs against the scanner setup that is actually saved.
                    Button(
                        onClick = {
                            dialog = DialogData("Сканирование", "Поднесените штрихкод", "Результат",
                                { kioskViewModel.scanTest() }, { kioskViewModel.scanCancel() })
                        },
                        enabled = config.codeScanner == draft.codeScanner,
                        colors = colors
                    ) {
                        Text("Сканировать")
                    }
                }
            }
            HorizontalDivider(thickness = 2.dp)
            Group("Сервер отчетов") {
                // The three report fields only change the draft; none of them takes effect until
                // saved.
                TextProperty("Адрес сервера", draft.report.url) { draft = draft.copy(report = draft.report.copy(url = it)) }
                HorizontalDivider()
                IntProperty("Период отправки отчетов (сек)", draft.report.reportPeriodSec) { draft = draft.copy(report = draft.report.copy(reportPeriodSec = it)) }
                HorizontalDivider()
                IntProperty("Период отправки alive запросов (сек)", draft.report.alivePeriodSec) { draft = draft.copy(report = draft.report.copy(alivePeriodSec = it)) }
            }
            Group("Утилиты") {
                FlowRow(
                    modifier = Modifier.align(Alignment.End),
                    mainAxisAlignment = MainAxisAlignment.End,
                    mainAxisSpacing = 8.dp,
                    crossAxisSpacing = 4.dp
                ) {
                    // The run lambda computes the result text and the cancel lambda does nothing,
                    // so this dialog has nothing to stop.
                    Button(
                        onClick = {
                            dialog = DialogData("Мои ip-адреса", "Получаем", "Результат",
                                {
                                    // Lists every address of every interface, one per line, with
                                    // nothing filtered out. For example, a device with Wi-Fi and
                                    // loopback yields lines such as the loopback address and the
                                    // Wi-Fi IPv4 and IPv6 addresses. A null `hostAddress` becomes
                                    // an empty line.
                                    NetworkInterface.getNetworkInterfaces().toList()
                                        .flatMap { it.inetAddresses.toList() }
                                        .joinToString("\n") { it.hostAddress ?: "" }
                                },
                                {})
                        },
                        colors = colors
                    ) {
                        Text("Мои ip-адреса")
                    }
                    // Receives the saved `config.report.logServer`, not the draft value, so an
                    // edited but unsaved log server is not used here.
                    PushLogsButton(config.report.logServer, colors)
                }
            }
            // Placed at the end of the column so one dialog serves every button above. Its dismiss
            // callback clears `dialog`.
            ProgressDialog(dialog) { dialog = null }
            // Composed on every pass whatever scanner type is selected, and given the view model
            // directly rather than any part of the draft.
            CodeScannerBuiltInCameraHost(kioskViewModel)
        }
    }
}
