/*
 * Logs the soft keyboard's state for debugging, using two separate signals: the IME window insets,
 * and how much of the root view the window's visible display frame leaves out. start installs an
 * insets listener and a global layout listener on the decor view, and stop removes them; both
 * listeners feed logCurrentState. Each snapshot is compared with the previous one kept in
 * lastState, so a line is logged only when some value changed.
 */
package hippo.webterminal.android

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import co.touchlab.kermit.Logger

class DebugImeObserver(private val activity: Activity) {
  /**
   * The identity hash in the tag tells apart log lines from several instances.
   */
  private val log = Logger.withTag("${DebugImeObserver::class.simpleName}(${System.identityHashCode(this)})")

  private data class State(
    val imeVisible: Boolean?,
    val imeBottom: Int?,
    val layoutVisible: Boolean,
    val layoutDiff: Int,
    val rootHeight: Int,
    val visibleHeight: Int
  )

  /**
   * Null until the first snapshot, so the first call always logs.
   */
  private var lastState: State? = null
  /**
   * Layout callbacks carry no insets, so the current root insets are read here; they can be null,
   * which leaves imeVisible and imeBottom null.
   */
  private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
    logCurrentState("layout", ViewCompat.getRootWindowInsets(decorView))
  }

  private val decorView
    get() = activity.window.decorView

  fun start() {
    log.d { "start" }
    // Insets are returned unchanged, so watching them does not consume them.
    ViewCompat.setOnApplyWindowInsetsListener(decorView) { _, insets ->
      logCurrentState("insets", insets)
      insets
    }
    // Forces an insets dispatch so the state is logged once right after start.
    ViewCompat.requestApplyInsets(decorView)
    decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
  }

  fun stop() {
    log.d { "stop" }
    ViewCompat.setOnApplyWindowInsetsListener(decorView, null)
    decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
  }

  private fun logCurrentState(source: String, insets: WindowInsetsCompat?) {
    val frame = Rect().also(decorView::getWindowVisibleDisplayFrame)
    val rootHeight = decorView.rootView.height
    val visibleHeight = frame.height()
    // Clamped so a visible frame taller than the root never yields a negative difference.
    val diffHeight = (rootHeight - visibleHeight).coerceAtLeast(0)
    // Example: rootHeight 2000 and visibleHeight 1400 give diff 600, which is above 2000 × 0.15 =
    // 300, so the keyboard counts as shown. A root of height 0 before layout counts as hidden.
    val layoutVisible = rootHeight > 0 && diffHeight > rootHeight * LAYOUT_KEYBOARD_THRESHOLD
    val imeVisible = insets?.isVisible(WindowInsetsCompat.Type.ime())
    val imeBottom = insets?.getInsets(WindowInsetsCompat.Type.ime())?.bottom
    val state =
      State(
        imeVisible = imeVisible,
        imeBottom = imeBottom,
        layoutVisible = layoutVisible,
        layoutDiff = diffHeight,
        rootHeight = rootHeight,
        visibleHeight = visibleHeight
      )
    // Data class equality covers all six fields but not source, so an identical snapshot from the
    // other listener is skipped.
    if (state == lastState) return
    lastState = state
    log.d {
      "ime-debug source=$source imeVisible=$imeVisible imeBottom=$imeBottom layoutVisible=$layoutVisible layoutDiff=$diffHeight rootHeight=$rootHeight visibleHeight=$visibleHeight"
    }
  }

  companion object {
    // Share of the root height that must be hidden to treat the keyboard as shown.
    private const val LAYOUT_KEYBOARD_THRESHOLD = 0.15f
  }
}
