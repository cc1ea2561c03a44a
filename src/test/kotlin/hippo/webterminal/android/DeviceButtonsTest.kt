package hippo.webterminal.android

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import dcservice.DcService
import kotlinx.coroutines.awaitCancellation
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The settings screen's device and utility buttons and their progress dialog, used through their
 * semantics actions without the Compose test rule, so that the dialog's work on other threads
 * reaches the screen through the main thread as on a device.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceButtonsTest {
    /** The progress indicator's endless animation would keep the paused main looper busy for ever. */
    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    @Before
    fun holdEndlessAnimations() {
        val hold = object : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
        }
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(hold) }
    }

    private fun openSettings(config: Config = Config()): MainActivity {
        saveConfig(config)
        return launchMainActivity { putExtra("SETTINGS", true) }
    }

    private fun MainActivity.awaitText(text: String) = waitUntil { hasText(text) }

    @Test
    fun posButtonsRunSaleWithCancelAndCloseDayInTheProgressDialog() {
        val activity = openSettings(Config(pos = PosConfig(test = PosTestConfig(isAvailable = true))))
        activity.click("Тест")
        activity.awaitText("Продажа Успешна")
        assertTrue(activity.hasText("Отмена Успешна"))
        activity.click("OK")

        activity.click("Отчет")
        activity.awaitText("Результат:\nТестовый чек\r\nВ две строки")
        activity.click("OK")
        assertFalse(activity.hasText("Результат:"))
    }

    @Test
    fun cancelInTheProgressDialogAbortsTheRunningSale() = DcService(cardWaitMs = 30_000).use {
        val activity = openSettings(Config(pos = PosConfig(type = PosType.DC)))
        activity.click("Тест")
        activity.awaitText("ожидайте")
        // The sale is on its way to the DC service once the idle lock is off for it.
        waitUntil { activity.kioskViewModel().disabledIdleLock.value }
        Thread.sleep(500)
        activity.click("Отмена")
        activity.awaitText("Ошибка продажи -2")
    }

    @Test
    fun scanButtonShowsTheCodeAndItsCancelStopsTheScan() {
        val activity = openSettings(Config(codeScanner = CodeScannerConfig(test = CodeScannerTestConfig(isAvailable = true, scanResult = "X-123"))))
        activity.click("Сканировать")
        activity.awaitText("Результат:\nX-123")
        activity.click("OK")

        activity.click("Сканировать")
        activity.awaitText("Поднесените штрихкод")
        activity.click("Отмена")
        activity.awaitText("Отменено")
    }

    @Test
    fun myIpAddressesListsTheMachinesAddresses() {
        val activity = openSettings()
        activity.click("Мои ip-адреса")
        activity.awaitText("127.0.0.1")
    }
}
