/*
 * Launches MainActivity without extras and checks three things: it opens on the lock screen, the
 * window's centre pixel has the lock image colour, and the app log on disk mentions onCreate.
 * screenshot is shared with other tests. It renders the decor view into a bitmap, with
 * GraphicsMode NATIVE so that real pixels are drawn.
 */
package hippo.webterminal.android

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app as the launcher does and saves what it shows to target/screenshots/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun launcherStartShowsLockScreenAndWritesLog() {
        val activity = launchMainActivity()
        assertEquals(Mode.Lock, activity.kioskViewModel().mode.value)
        // The lock screen covers the window with config.lock.imageUrl (the blue lock.png).
        val bitmap = screenshot(activity, "start.png")
        // The centre pixel is compared as a packed ARGB int, so the alpha byte must match too.
        assertEquals(0xFF1F3A6E.toInt(), bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))

        // The log lives in the external files dir when one exists, otherwise in internal files.
        val log = File(appContext.getExternalFilesDir(null) ?: appContext.filesDir, "log.log")
        assertTrue(log.readText().contains("onCreate"))
    }
}

/** Draws the activity's window into a bitmap, after images had time to load, and saves it. */
fun screenshot(activity: MainActivity, name: String): Bitmap {
    // About a second of real time, running the looper after each 50 ms step, lets images loaded on
    // other threads be posted and drawn.
    repeat(20) { Thread.sleep(50); idleMain() }
    val decor = activity.window.decorView
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(bitmap))
    // The path is relative to the working directory, and its parent directories are created first.
    val file = File("target/screenshots/$name").apply { parentFile!!.mkdirs() }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bitmap
}
