package hippo.webterminal.android

import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The settings screen's push-logs button and dialog, used through their semantics actions without
 * the Compose test rule, so that the screen's coroutines resume on the main thread as on a device.
 */
@RunWith(RobolectricTestRunner::class)
class PushLogsTest {
    private lateinit var activity: MainActivity

    private fun nodes(): List<SemanticsNode> {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        return listOfNotNull(activity.window.decorView, dialog).flatMap { root ->
            views(root).filterIsInstance<ViewRootForTest>().flatMap { all(it.semanticsOwner.rootSemanticsNode) }.toList()
        }
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    private fun node(text: String) = nodes().first { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.contains(text) } == true
    }

    private fun click(text: String) {
        node(text).config[SemanticsActions.OnClick].action!!.invoke()
        idleMain()
    }

    private fun dialogOpen() = nodes().any { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Тип проблемы" } == true }

    private fun zipEntries(zip: ByteArray) = ZipInputStream(zip.inputStream()).use { input ->
        generateSequence { input.nextEntry?.name }.toList()
    }

    @Test
    fun pushLogsSendsTheZipAndCommentToTheLogServer() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse())
            server.enqueue(MockResponse().setResponseCode(500))
            saveConfig(Config(report = ReportConfig(logServer = server.url("/log").toString())))
            activity = launchMainActivity { putExtra("SETTINGS", true) }
            click("Logs")
            node("Опишите").config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("screen froze"))
            click("Отправить")

            val request = server.takeRequest(10, TimeUnit.SECONDS)!!
            val boundary = request.headers["Content-Type"]!!.substringAfter("boundary=")
            val parts = MultipartReader(Buffer().write(request.body.readByteArray()), boundary).use { reader ->
                generateSequence { reader.nextPart()?.use { it.headers["Content-Disposition"]!! to it.body.readByteArray() } }.toList()
            }
            assertEquals("Android\r\nscreen froze", String(parts[0].second))
            assertTrue(parts[1].first.contains("filename=\"logs.zip\""))
            assertEquals(listOf("log.log", "system-info.txt", "logcat.txt"), zipEntries(parts[1].second))
            waitUntil { ShadowToast.getTextOfLatestToast() == "Логи отправлены" }
            assertTrue(!dialogOpen())

            // A server error keeps the dialog open, to send again.
            click("Logs")
            click("Отправить")
            waitUntil { ShadowToast.getTextOfLatestToast() == "Ошибка отправки: Unexpected HTTP 500" }
            assertTrue(dialogOpen())
        }
    }
}
