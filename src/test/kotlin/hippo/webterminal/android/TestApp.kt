/*
 * Shared helpers for the Robolectric tests. They launch MainActivity from its launcher intent with
 * a stored config, find views and Compose semantics nodes across the window and any shown dialogs,
 * click and tap, add cameras and wait on other threads. Tests call saveConfig before
 * launchMainActivity, since the app reads the config at start. Most helpers end by running the
 * main looper so that posted work such as recomposition settles before the next check.
 * awaitCallback reads the JavaScript a bridge last evaluated in a WebView and turns it back into
 * the (error, result) pair a page would see.
 */
package hippo.webterminal.android

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.viewModels
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.URLDecoder
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.StreamConfigurationMapBuilder

val appContext: App get() = ApplicationProvider.getApplicationContext()

/** Saves the config as the settings screen does, for the next start to read. */
fun saveConfig(config: Config) {
    // commit writes synchronously, so the config is on disk before the activity is launched.
    appContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("json", config.toJson()).commit()
}

/** MainActivity started from the launcher intent that the manifest declares. */
fun launchMainActivity(extras: Intent.() -> Unit = {}): MainActivity {
    // Extras are applied to the launcher intent, so tests can add flags such as SETTINGS.
    val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)!!.apply(extras)
    lateinit var activity: MainActivity
    // onActivity captures the started instance, and the looper is then run so that work posted
    // during the start settles.
    ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
    idleMain()
    // The view model creates its drivers off the main thread right after the start.
    waitUntil { activity.kioskViewModel().run { pos != null && codeScanner != null } }
    return activity
}

/**
 * Goes through the activity's own view model store, so it returns the instance the activity
 * already uses.
 */
fun MainActivity.kioskViewModel(): KioskViewModel = viewModels<KioskViewModel>().value

/**
 * The first WebView in a depth-first walk of the decor view; first throws if there is none.
 */
fun MainActivity.webView(): WebView = views(window.decorView).filterIsInstance<WebView>().first()

/**
 * Lazy depth-first walk, parent before children, so callers that stop at the first match don't
 * visit the rest.
 */
fun views(v: View): Sequence<View> = sequence {
    yield(v)
    if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
}

/** The Compose semantics nodes of the activity's window and of its open dialogs. */
fun MainActivity.semanticsNodes(): List<SemanticsNode> {
    // Only dialogs still showing are included, and each brings its own decor view to walk.
    val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
    return (listOf(window.decorView) + dialogs).flatMap { root ->
        views(root).filterIsInstance<ViewRootForTest>().flatMap { all(it.semanticsOwner.rootSemanticsNode) }.toList()
    }
}

/**
 * Depth-first list of the node followed by all its descendants.
 */
private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

/**
 * Matches on a substring of any Text entry; first throws NoSuchElementException when no node
 * matches.
 */
fun MainActivity.node(text: String) = semanticsNodes().first { node ->
    node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.contains(text) } == true
}

fun MainActivity.hasText(text: String) = semanticsNodes().any { node ->
    node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.contains(text) } == true
}

/** Clicks the control labelled with the text through its semantics action, as accessibility would. */
fun MainActivity.click(text: String) {
    // Unlike node, the Text entries must be exactly the one given text and the node must be
    // clickable; for example, Logs would not match a node reading Logs sent.
    val control = semanticsNodes().first { node ->
        SemanticsActions.OnClick in node.config && node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf(text)
    }
    control.config[SemanticsActions.OnClick].action!!.invoke()
    // Advancing the looper by 100 ms lets the click's effects and short delays run before the next
    // check.
    idleMain(100)
}

/** A finger's tap in the middle of the window, as the activity receives it. */
fun MainActivity.tap() {
    val decor = window.decorView
    val x = decor.width / 2f
    val y = decor.height / 2f
    val time = SystemClock.uptimeMillis()
    // A down and an up 50 ms apart at the same point form a tap, and both go straight to the
    // activity's dispatch.
    dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    idleMain(100)
}

/** Cameras for CameraX to find: "0" at the back (4.2 mm), "1" in front (2.2 mm). */
fun addCameras() {
    val cameraManager = shadowOf(appContext.getSystemService(CameraManager::class.java))
    for ((id, facing, focal) in listOf(
        Triple("0", CameraCharacteristics.LENS_FACING_BACK, 4.2f),
        Triple("1", CameraCharacteristics.LENS_FACING_FRONT, 2.2f),
    )) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Each camera gets the full hardware level, 90° sensor orientation, its single focal
        // length, and output sizes 640x480 and 320x240 for each format from 0x21 to 0x23.
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focal))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .apply { for (format in 0x21..0x23) for (size in listOf(Size(640, 480), Size(320, 240))) addOutputSize(format, size) }.build())
        }
        cameraManager.addCamera(id, characteristics)
    }
}

/** Runs the main looper, advancing its clock by the given time. */
fun idleMain(millis: Long = 0) {
    // idleFor runs due tasks while advancing the looper's virtual clock, which is separate from
    // real time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** Waits (in real time, for work on other threads) until the condition holds, running the main looper along. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The deadline is in wall-clock time, so work on real threads can progress while the looper is
    // run between checks.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Past the deadline, check throws IllegalStateException with the message timed out.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        idleMain(10)
    }
}

/**
 * Waits for the reply that a bridge evaluates into the page for the named callback, and returns
 * (error, decoded result) as the page's wrapper would see them.
 */
fun WebView.awaitCallback(callback: String): Pair<String?, String?> {
    // The callback is looked up by its quoted name, never run as script.
    val call = "window[${JSONObject.quote(callback)}]("
    // Waits until the last evaluated script is a call to this callback, so a later reply for
    // another name would hide this one.
    waitUntil { shadowOf(this).lastEvaluatedJavascript?.startsWith(call) == true }
    // The call's arguments are parsed as a JSON array after undefined is turned into null; for
    // example, window["scan"](undefined,"%7B%7D") becomes [null,"%7B%7D"].
    val args = JSONArray("[" + shadowOf(this).lastEvaluatedJavascript.removePrefix(call).removeSuffix(")")
        .replace("undefined", "null") + "]")
    // The second argument is URL-decoded as UTF-8, so %7B%7D becomes {}; a null argument gives
    // null in the pair.
    val result = if (args.isNull(1)) null else URLDecoder.decode(args.getString(1), "UTF-8")
    return (if (args.isNull(0)) null else args.getString(0)) to result
}
