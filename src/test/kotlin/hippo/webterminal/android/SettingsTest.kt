/*
 * Tests the settings screen through the Compose test rule. It covers entering the screen from the
 * SETTINGS extra, leaving it for the lock screen, editing each kind of field into a draft, and
 * saving the draft to the view model and to shared preferences. createEmptyComposeRule finds the
 * Compose content of whichever activity launchMainActivity starts. Helpers locate fields by label,
 * switches by vertical position next to their label and buttons by text, scrolling each into view
 * first. The Save button shows only while the draft differs from the stored config, which several
 * tests check.
 */
package hippo.webterminal.android

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import hippo.webterminal.android.devices.pos.PosDC
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun openSettings(): MainActivity = launchMainActivity { putExtra("SETTINGS", true) }

    /**
     * Text fields are matched on having a SetText action as well as the label text, which keeps
     * plain labels with the same text out.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    /** The switch in the row of the label (the screen's nodes are all siblings). */
    private fun switch(label: String): SemanticsNodeInteraction {
        // Takes the vertical centre of the label, once scrolled into view, as the row's position.
        val y = compose.onNodeWithText(label).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        // Any toggleable node whose centre lies within 40 px of the label's centre counts as that
        // row's switch; if two matched, onNode would fail on the ambiguity.
        return compose.onNode(isToggleable() and SemanticsMatcher("in the row of $label") { abs(it.boundsInRoot.center.y - y) < 40 })
    }

    private fun button(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text).performScrollTo()

    /**
     * Reads the JSON stored under the key json in the config preferences, or null when nothing was
     * saved.
     */
    private fun savedJson() = appContext.getSharedPreferences("config", Context.MODE_PRIVATE).getString("json", null)

    @Test
    fun startedWithSettingsExtraShowsSettingsAndBackArrowLocks() {
        val activity = openSettings()
        assertEquals(Mode.Settings, activity.kioskViewModel().mode.value)
        compose.onNodeWithText("Банковский терминал").assertExists()
        // Leaving settings by the back arrow puts the view model in Lock mode.
        compose.onNodeWithText("←").performClick()
        assertEquals(Mode.Lock, activity.kioskViewModel().mode.value)
    }

    @Test
    fun withTheShortcutSwitchOffTheSettingsExtraShowsTheLockScreen() {
        saveConfig(Config(settings = SettingsConfig(allowEditFromActivity = false)))
        assertEquals(Mode.Lock, openSettings().kioskViewModel().mode.value)
    }

    @Test
    fun everyKindOfFieldEditsTheDraftAndSaveStoresIt() {
        val activity = openSettings()
        val kvm = activity.kioskViewModel()
        // With no edits yet the draft equals the config, so no Save button is shown.
        compose.onNodeWithText("Сохранить").assertDoesNotExist()

        field("Адрес страницы").performTextReplacement("https://operator.example/page")
        switch("Десктопный режим WebView").performClick()
        field("Время простоя до перехода в заставку (сек)").performTextReplacement("42")
        // Choosing DC as the POS type brings up its terminal-id field, which is filled next.
        button("DC").performClick()
        field("Идентификатор терминала").performTextReplacement("00112233")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitForIdle()

        val expected = Config(
            browser = BrowserConfig(url = "https://operator.example/page", desktopMode = true),
            lock = LockConfig(idleTimeoutSec = 42),
            pos = PosConfig(type = PosType.DC, dc = PosDCConfig(terminalId = "00112233")),
        )
        // Fields left untouched keep their Config defaults, so the expected value lists only what
        // was edited.
        assertEquals(expected, kvm.config.value)
        assertEquals(expected, Config.fromJson(savedJson()!!))
        compose.onNodeWithText("Сохранить").assertDoesNotExist()
        // The POS driver is rebuilt off the main thread, so the test waits for it to become PosDC.
        waitUntil { kvm.pos is PosDC }
    }

    @Test
    fun saveShowsOnlyWhileTheDraftDiffersAndNumbersTakeOnlyDigits() {
        openSettings()
        switch("Десктопный режим WebView").performClick()
        compose.onNodeWithText("Сохранить").assertExists()
        switch("Десктопный режим WebView").performClick()
        compose.onNodeWithText("Сохранить").assertDoesNotExist()

        val idle = field("Время простоя до перехода в заставку (сек)")
        // Typing 4a leaves the field showing 5, so input with a non-digit is refused, the draft is
        // unchanged and Save stays hidden.
        idle.performTextReplacement("4a")
        idle.assert(hasText("5"))
        compose.onNodeWithText("Сохранить").assertDoesNotExist()
        // An empty field counts as 0.
        idle.performTextReplacement("")
        compose.onNodeWithText("Сохранить").performClick()
        assertEquals(0, Config.fromJson(savedJson()!!).lock.idleTimeoutSec)
    }

    @Test
    fun deviceButtonsWaitUntilTheirSectionIsSaved() {
        openSettings()
        button("DC").performClick()
        // Тест and Отчет are disabled because the POS type changed but is not saved. Сканировать
        // stays enabled while the scanner section still matches the saved config.
        button("Тест").assertIsNotEnabled()
        button("Отчет").assertIsNotEnabled()
        button("Сканировать").assertIsEnabled()
        button("Mindeo").performClick()
        // Changing the scanner type in the draft disables its Сканировать button as well.
        button("Сканировать").assertIsNotEnabled()
    }

    /** Waits for work on other threads, running the main looper, until the text shows. */
    private fun awaitText(text: String) = waitUntil {
        // waitForIdle lets recomposition settle before the nodes are counted.
        compose.waitForIdle()
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun builtInCameraIsChosenFromTheDevicesCameras() {
        addCameras()
        openSettings()
        button("BuiltInCamera").performClick()
        // The camera list is filled asynchronously from the two cameras that addCameras registers.
        awaitText("Задняя камера (основная)")
        button("Фронтальная камера (широкоугольная)").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        // Camera "1" is the front one that addCameras registers.
        assertEquals("1", Config.fromJson(savedJson()!!).codeScanner.builtInCamera.cameraId)
    }
}
