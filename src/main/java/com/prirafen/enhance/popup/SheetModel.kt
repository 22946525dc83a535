package com.prirafen.enhance.popup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import com.prirafen.enhance.hooks.AnimatedImageExport
import kotlin.math.max
import kotlin.math.min

class SheetModel {
    var imageMode by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var imageLoading by mutableStateOf(false)
    var canRetry by mutableStateOf(false)
    var media by mutableStateOf<MediaCapture?>(null)

    var closing by mutableStateOf(false)
    internal var animatedImage by mutableStateOf<AnimatedImageExport.Preview?>(null)

    var bitmap by mutableStateOf<ImageBitmap?>(null)
    var text by mutableStateOf<String?>(null)
    val words = mutableStateListOf<String>()
    /**
     * Kept index-parallel with words; setWords resets both to the same size.
     */
    val selected = mutableStateListOf<Boolean>()
    val recommends = mutableStateListOf<RecommendItem>()

    // Drag-select: while finger is down on the word grid, hovering over other
    // words toggles them to the "active" value chosen at drag start.
    private var dragStart = -1
    private var dragEnd = -1
    private var dragValue = false
    /**
     * Holds pre-drag values only for indices currently inside the drag range.
     */
    private val dragOriginal = mutableMapOf<Int, Boolean>()

    fun setWords(list: List<String>) {
        // Clears drag bookkeeping first so indices from the previous list are not reused.
        finishDragSelect()
        words.clear()
        words.addAll(list)
        selected.clear()
        selected.addAll(List(list.size) { false })
    }

    fun toggle(index: Int) {
        if (index in selected.indices) selected[index] = !selected[index]
    }

    /** Begin a drag-select from [index]. The first touched word's opposite
     *  state becomes the drag's value; subsequently hovered words are set to
     *  that value (like selecting a region of checkboxes). */
    fun startDragSelect(index: Int) {
        if (index !in selected.indices) return
        dragStart = index
        dragEnd = index
        // Starting on an unselected word makes the drag select; starting on a selected one makes
        // it deselect.
        dragValue = !selected[index]
        dragOriginal[index] = selected[index]
        selected[index] = dragValue
    }

    /** Update the drag range from the start index to [index]. Words entering
     *  the range update to the drag value; words leaving the range restore to
     *  their pre-drag state. */
    fun dragSelectTo(index: Int) {
        // Ignored when no drag is active or the end has not moved.
        if (dragStart < 0 || index !in selected.indices || index == dragEnd) return
        val oldRange = min(dragStart, dragEnd)..max(dragStart, dragEnd)
        // With start 2 and end 5, moving to 0 restores 3, 4 and 5 and applies the drag value to 0
        // and 1.
        val newRange = min(dragStart, index)..max(dragStart, index)
        // Words leaving the range: restore original
        for (i in oldRange) {
            if (i !in newRange) {
                // Removing the entry keeps the map limited to the current range.
                val orig = dragOriginal.remove(i)
                if (orig != null) selected[i] = orig
            }
        }
        // Words entering the range: apply drag value
        for (i in newRange) {
            if (i !in oldRange) {
                dragOriginal[i] = selected[i]
                selected[i] = dragValue
            }
        }
        dragEnd = index
    }

    /**
     * Keeps the current selection and forgets only the drag state.
     */
    fun finishDragSelect() {
        dragStart = -1
        dragEnd = -1
        dragOriginal.clear()
    }

    /**
     * An empty list never counts as all selected.
     */
    fun allSelected(): Boolean = selected.isNotEmpty() && selected.all { it }

    fun toggleAll() {
        // If any word is unselected, all become selected; otherwise all are cleared.
        val target = !allSelected()
        for (i in selected.indices) selected[i] = target
    }

    fun selectedText(): String = buildString {
        words.forEachIndexed { i, w ->
            if (selected.getOrElse(i) { false }) {
                // Only space between two adjacent ASCII words; CJK glue is implicit.
                val lastChar = lastOrNull()
                val firstChar = w.firstOrNull()
                // "ab" then "cd" gives "ab cd"; "ab" then "." gives "ab.".
                if (lastChar != null && firstChar != null &&
                    lastChar.isAsciiLetterOrDigit() && firstChar.isAsciiLetterOrDigit()) {
                    append(' ')
                }
                append(w)
            }
        }
    }

    /**
     * Only ASCII qualifies, so non-ASCII letters are joined without a space.
     */
    private fun Char.isAsciiLetterOrDigit(): Boolean =
        this in 'a'..'z' || this in 'A'..'Z' || this in '0'..'9'
}
