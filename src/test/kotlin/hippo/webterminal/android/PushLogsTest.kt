/*
 * Drives the push-logs flow end to end against a MockWebServer that answers the first upload with
 * 200 and the second with 500. The test opens the settings screen, fills the comment and sends. It
 * then parses the multipart body to check the text part and the zip's entry names. A second round
 * checks the failure toast and that the dialog stays open. All interaction goes through the
 * TestApp helpers, which click and read semantics nodes across the window and any shown dialogs.
 */
package hippo.webterminal.android

import androidx.compose.ui.semantics.SemanticsActions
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
import org.robolectric.shadows.ShadowToast

/**
 * The settings screen's push-logs button and dialog, used through their semantics actions without
 * the Compose test rule, so that the screen's coroutines resume on the main thread as on a device.
 */
@RunWith(RobolectricTestRunner::class)
class PushLogsTest {
    private lateinit var activity: MainActivity

    /**
     * The dialog counts as open while its problem-type label is among the semantics nodes of the
     * window or a showing dialog.
     */
    private fun dialogOpen() = activity.hasText("Тип проблемы")

    /**
     * Reads only the entry names, in archive order, stopping when nextEntry returns null; an empty
     * zip gives an empty list.
     */
    private fun zipEntries(zip: ByteArray) = ZipInputStream(zip.inputStream()).use { input ->
        generateSequence { input.nextEntry?.name }.toList()
    }

    @Test
    fun pushLogsSendsTheZipAndCommentToTheLogServer() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse())
            // Responses are served in enqueue order, so the first send succeeds and the second
            // one, after the dialog is reopened, gets the 500.
            server.enqueue(MockResponse().setResponseCode(500))
            saveConfig(Config(report = ReportConfig(logServer = server.url("/log").toString())))
            activity = launchMainActivity { putExtra("SETTINGS", true) }
            activity.click("Logs")
            // The comment field is filled by invoking its SetText action directly, as no Compose
            // test rule is there to type into it.
            activity.node("Опишите").config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("screen froze"))
            activity.click("Отправить")

            // Waits up to ten seconds for the upload; if none arrives, takeRequest gives null and
            // the !! fails the test.
            val request = server.takeRequest(10, TimeUnit.SECONDS)!!
            val boundary = request.headers["Content-Type"]!!.substringAfter("boundary=")
            // Each part is read whole while it is open, pairing its Content-Disposition header
            // with its bytes; nextPart returning null ends the list.
            val parts = MultipartReader(Buffer().write(request.body.readByteArray()), boundary).use { reader ->
                generateSequence { reader.nextPart()?.use { it.headers["Content-Disposition"]!! to it.body.readByteArray() } }.toList()
            }
            // The first part joins the platform name and the comment with CRLF.
            assertEquals("Android\r\nscreen froze", String(parts[0].second))
            assertTrue(parts[1].first.contains("filename=\"logs.zip\""))
            assertEquals(listOf("log.log", "system-info.txt", "logcat.txt"), zipEntries(parts[1].second))
            waitUntil { ShadowToast.getTextOfLatestToast() == "Логи отправлены" }
            assertTrue(!dialogOpen())

            // A server error keeps the dialog open, to send again.
            activity.click("Logs")
            activity.click("Отправить")
            waitUntil { ShadowToast.getTextOfLatestToast() == "Ошибка отправки: Unexpected HTTP 500" }
            assertTrue(dialogOpen())
        }
    }
}
