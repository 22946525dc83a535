// Reads what a screen shows and taps it as a person would: Android views' texts and Compose
// semantics, for the example's printout and for the tests.
package example

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

object Screen {
    // Lets frames, recompositions and posted work run.
    fun settle(millis: Long = 300) {
        repeat((millis / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS) }
    }

    // Settles until the screen shows what is awaited, as work off the main thread finishes.
    fun settleUntil(timeoutMillis: Long = 3000, shown: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!shown() && System.currentTimeMillis() < end) { Thread.sleep(20); settle(48) }
    }

    fun texts(root: View): List<String> = buildList {
        walk(root) { v ->
            if (v is TextView && v.isShown && v.text.isNotEmpty()) add(v.text.toString())
            nodes(v).forEach { n -> n.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) } }
        }
    }

    fun click(root: View, text: String): Boolean {
        walk(root) { v ->
            if (v is TextView && v.isShown && v.text.toString() == text) {
                // The row, not the label, usually holds the listener.
                var target: View? = v
                while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
                (target ?: v).performClick()
                return true
            }
            nodes(v, merged = true).firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
                ?.let { n -> n.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke(); return true }
        }
        return false
    }

    fun screenshot(root: View, file: File) {
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(v: View, merged: Boolean = false): List<SemanticsNode> =
        // Compose measures new content only while drawing, which Robolectric never does.
        (v as? RootForTest)?.run { measureAndLayoutForTest(); semanticsOwner.getAllSemanticsNodes(merged) } ?: emptyList()

    private inline fun walk(v: View, visit: (View) -> Unit) {
        val queue = ArrayDeque(listOf(v))
        while (queue.isNotEmpty()) {
            val next = queue.removeFirst()
            visit(next)
            if (next is ViewGroup) for (i in 0 until next.childCount) queue.add(next.getChildAt(i))
        }
    }
}
