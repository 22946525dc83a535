package com.prirafen.enhance.popup

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.max
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** Drag-select across chips. The gesture starts on the chip under the first
 *  DOWN and anchors once the pointer has moved past the touch slop in a
 *  mostly horizontal direction. Runs on the Initial pass and consumes
 *  nothing before it anchors; once anchored it keeps the parent from
 *  intercepting, reports every chip it crosses, and calls `onFinish` when
 *  the pointer lifts or the gesture ends. */
internal suspend fun AwaitPointerEventScope.hostDragSelectGesture(
    chipRects: Map<Int, Rect>,
    origin: () -> Offset,
    touchSlop: Float,
    view: View,
    onAnchor: (Int) -> Unit,
    onRange: (Int) -> Unit,
    onFinish: () -> Unit,
) {
    // The Initial pass sees the DOWN before the chips do, and requireUnconsumed = false still
    // starts the gesture when a chip has already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // origin() shifts the local pointer position into the coordinate space of chipRects. It is
    // read again on every hit test, so a moved origin is picked up.
    val anchorIndex = hitTest(chipRects, down.position + origin())
    if (anchorIndex < 0) return // not on a chip
    var anchored = false
    try {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // The tracked pointer is gone from the event (for example, cancelled), so the gesture
            // ends.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                if (anchored) change.consume() // eat the lift → no click fires
                break
            }
            if (!anchored) {
                val dx = abs(change.position.x - down.position.x)
                val dy = abs(change.position.y - down.position.y)
                if (max(dx, dy) < touchSlop) continue // still one point
                // Vertical motion and touches already consumed elsewhere are
                // left alone.
                if (dx <= dy || change.isConsumed) break
                anchored = true
                // Stops an enclosing scrolling parent from taking the touch stream mid-drag. This
                // is undone in the finally block.
                view.parent?.requestDisallowInterceptTouchEvent(true)
                onAnchor(anchorIndex)
            }
            // Consuming every change on the Initial pass leaves the chips' own tap and scroll
            // handlers with consumed input, so they do not react.
            event.changes.forEach { it.consume() }
            val index = hitTest(chipRects, change.position + origin())
            // Positions between chips are skipped. The same index can repeat on consecutive moves.
            if (index >= 0) onRange(index)
        }
    } finally {
        // This also runs on coroutine cancellation. A touch that never anchored gets no onFinish
        // and no disallow reset.
        if (anchored) {
            onFinish()
            view.parent?.requestDisallowInterceptTouchEvent(false)
        }
    }
}

/** One word chip; a tap toggles it. Its bounds are recorded through [modifier] for [hitTest]. */
@Composable
internal fun SelectableWord(model: SheetModel, wordIndex: Int, word: String, modifier: Modifier) {
    val selected = model.selected.getOrElse(wordIndex) { false }
    val colors = MiuixTheme.colorScheme
    Text(
        text = word,
        modifier = modifier.clip(RoundedCornerShape(8.dp))
            .background(if (selected) colors.primary else colors.secondaryContainer)
            .clickable { model.toggle(wordIndex) }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (selected) Color.White else colors.onSurfaceContainer,
        fontSize = 15.sp,
    )
}

/** The index of the chip whose bounds hold [point], or -1 between chips. */
internal fun hitTest(chipRects: Map<Int, Rect>, point: Offset): Int =
    chipRects.entries.firstOrNull { point in it.value }?.key ?: -1
