/*
 * Finds the rectangle of an image region that surrounds one or more touch points in an ARGB pixel
 * array. find tries up to four strategies in order and returns the first that succeeds: a loose
 * flood fill when irregular is set, a pair of dark uniform horizontal bands above and below the
 * touches, a strict flood fill, and finally a scan outward for colour edges. Rows measured by
 * rowLevel are cached in a levels array that both band searches share. Any strategy that cannot
 * confirm a plausible region yields null rather than a guess.
 */
package com.prirafen.enhance.hooks

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal object ImageBounds {
    /**
     * The band path and segment return right and bottom as exclusive bounds, one past the last
     * included pixel.
     */
    data class Frame(val left: Int, val top: Int, val right: Int, val bottom: Int)

    fun find(
        pixels: IntArray,
        width: Int,
        height: Int,
        touches: List<Pair<Int, Int>>,
        irregular: Boolean = false
    ): Frame? {
        /**
         * Touches on the outermost row or column are rejected, so later reads at position - 1 and
         * the flood fill's neighbour steps stay inside the array.
         */
        if (touches.isEmpty() || touches.any { (x, y) -> x !in 1 until width - 1 || y !in 1 until height - 1 }) {
            return null
        }
        val left = touches.minOf { it.first }
        val right = touches.maxOf { it.first }
        val top = touches.minOf { it.second }
        val bottom = touches.maxOf { it.second }
        /**
         * With irregular set, the flood fill accepts regions that fill only 30% of their bounding
         * box, and it runs before any other strategy.
         */
        if (irregular) {
            segment(pixels, width, height, touches, 30)?.let { return it }
        }

        /**
         * -2 marks a row as not yet measured; the cache and the 32-sample scratch buffer are
         * shared by both band searches.
         */
        val levels = IntArray(height) { -2 }
        val sampleBuffer = IntArray(32)
        val innerTop = innerEdge(width, height, levels, sampleBuffer, pixels, top, -1)
        val innerBottom = innerEdge(width, height, levels, sampleBuffer, pixels, bottom, 1)
        /**
         * The top band must begin at or above the highest touch and the bottom band below the
         * lowest, enclose at least 14 rows, and have median levels within 10 of each other.
         */
        if (innerTop != null && innerBottom != null && innerTop.first <= top && innerBottom.first > bottom) {
            val contentHeight = innerBottom.first - innerTop.first
            val gap = innerTop.second - innerBottom.second
            if (contentHeight >= 14 && abs(gap) <= 10) return Frame(0, innerTop.first, width, innerBottom.first)
        }

        segment(pixels, width, height, touches)?.let { return it }

        /**
         * For a 1080x2400 image the margin is 1080 / 20 = 54 pixels; small images still get 5.
         */
        val margin = (min(width, height) / 20).coerceAtLeast(5)
        val expandedLeft = (left - margin).coerceAtLeast(0)
        val expandedRight = (right + margin).coerceAtMost(width)
        val expandedTop = (top - margin).coerceAtLeast(0)
        val expandedBottom = (bottom + margin).coerceAtMost(height)
        /**
         * Vertical edges are searched first across the widened columns, then horizontal edges only
         * between the rows found.
         */
        val topEdge = detect(width, height, pixels, false, top, -1, expandedLeft, expandedRight) ?: return null
        val bottomEdge = detect(width, height, pixels, false, bottom, 1, expandedLeft, expandedRight) ?: return null
        if (bottomEdge - topEdge < 14) return null
        val leftEdge = detect(width, height, pixels, true, left, -1, topEdge, bottomEdge) ?: return null
        val rightEdge = detect(width, height, pixels, true, right, 1, topEdge, bottomEdge) ?: return null
        if (rightEdge - leftEdge < 14) return null
        /**
         * Top and bottom edges are checked again over the final column span, since they were first
         * found over the wider margin.
         */
        if (!hasEdge(width, pixels, false, topEdge, leftEdge, rightEdge) ||
            !hasEdge(width, pixels, false, bottomEdge, leftEdge, rightEdge)) {
            return null
        }
        return Frame(leftEdge, topEdge, rightEdge, bottomEdge)
    }

    private fun segment(
        pixels: IntArray,
        width: Int,
        height: Int,
        touches: List<Pair<Int, Int>>,
        minimumFill: Int = 72
    ): Frame? {
        // The box starts as the single first touch and grows as the fill visits pixels.
        var left = touches.first().first
        var right = left
        var top = touches.first().second
        var bottom = top
        // Background colour is taken from the row's leftmost pixel and must match its rightmost one.
        val seed = pixels[top * width]
        if (!similar(seed, pixels[top * width + width - 1])) return null
        // A touch that matches the background cannot belong to a foreground region.
        if (touches.any { (x, y) -> similar(seed, pixels[y * width + x]) }) return null

        // visited is set on push, so each index enters at most once and pixels.size slots are
        // enough.
        val stack = IntArray(pixels.size)
        val visited = BooleanArray(pixels.size)
        var pointer = 0
        var area = 0
        fun push(index: Int) {
            if (!visited[index] && !similar(seed, pixels[index])) {
                visited[index] = true
                stack[pointer++] = index
            }
        }
        push(top * width + right)
        // area advances from the front while pointer appends, so the array works as a
        // breadth-first queue; area ends as the region's pixel count.
        while (pointer > area) {
            val index = stack[area++]
            val x = index % width
            val y = index / width
            // Reaching the border rejects the region, which also keeps the ±1 and ±width neighbour
            // indices in range.
            if (x == 0 || x == width - 1 || y == 0 || y == height - 1) return null
            if (x < left) left = x
            if (x > right) right = x
            if (y < top) top = y
            if (y > bottom) bottom = y
            push(index - 1)
            push(index + 1)
            push(index - width)
            push(index + width)
        }
        val frameWidth = right - left + 1
        val frameHeight = bottom - top + 1
        // A 100x50 box holds 5000 pixels, so the default 72% fill needs area of at least 3600.
        if (frameWidth < 20 || frameHeight < 20 || area * 100 < frameWidth * frameHeight * minimumFill) return null
        if (touches.any { (x, y) -> !visited[y * width + x] }) return null
        return Frame(left, top, right + 1, bottom + 1)
    }

    /**
     * Two colours are similar when no R, G or B channel differs by more than 24; alpha is ignored.
     */
    private fun similar(first: Int, second: Int): Boolean {
        val difference = max(
            abs((first shr 16 and 0xff) - (second shr 16 and 0xff)),
            max(abs((first shr 8 and 0xff) - (second shr 8 and 0xff)), abs((first and 0xff) - (second and 0xff)))
        )
        return difference <= 24
    }

    private fun detect(width: Int, height: Int, pixels: IntArray, horizontal: Boolean, start: Int, step: Int, first: Int, last: Int): Int? {
        val limit = if (horizontal) width else height
        // Scanning starts four lines away from the touch extreme, so content right at the touch is
        // not taken as the edge.
        var position = start + step * 4
        while (position in 1 until limit) {
            if (hasEdge(width, pixels, horizontal, position, first, last)) return position
            position += step
        }
        return null
    }

    private fun hasEdge(width: Int, pixels: IntArray, horizontal: Boolean, position: Int, first: Int, last: Int): Boolean {
        val span = last - first
        if (span < 8) return false
        var hits = 0
        repeat(16) { sample ->
            val axis = first + (span - 1) * (sample * 2 + 1) / 32
            val outside = if (horizontal) pixels[axis * width + position - 1] else pixels[(position - 1) * width + axis]
            val inside = if (horizontal) pixels[axis * width + position] else pixels[position * width + axis]
            // An edge needs at least 12 of the 16 samples to change by 24 or more between the
            // outside and inside line.
            if (channelDelta(outside, inside) >= 24) hits++
        }
        return hits >= 12
    }

    private fun channelDelta(first: Int, second: Int): Int = max(
        abs((first shr 16 and 0xff) - (second shr 16 and 0xff)),
        max(
            abs((first shr 8 and 0xff) - (second shr 8 and 0xff)),
            abs((first and 0xff) - (second and 0xff))
        )
    )

    private fun innerEdge(
        width: Int,
        height: Int,
        levels: IntArray,
        sampleBuffer: IntArray,
        pixels: IntArray,
        start: Int,
        step: Int
    ): Pair<Int, Int>? {
        // Width 1080 gives 22, clamped to 10 rows; width 200 gives 4.
        val depth = (width / 48).coerceIn(3, 10)
        var position = start
        // The loop bounds keep both the depth - 1 rows ahead and the two rows behind inside the
        // image.
        while (position + step * (depth - 1) in 0 until height && position - step * 2 in 0 until height) {
            val level = rowLevel(levels, sampleBuffer, width, pixels, position)
            if (level >= 0) {
                val tolerance = 7
                val low = (level - tolerance).coerceAtLeast(0)
                // Inconsistent rows report -1, which is below low, so they always fail the texture
                // check.
                val repeatableTexture = (1 until depth).all { distance ->
                    val nearby = rowLevel(levels, sampleBuffer, width, pixels, position + distance * step)
                    nearby in low..(level + tolerance)
                }
                if (repeatableTexture) {
                    // The two rows on the content side must be non-uniform, so the result is the
                    // first uniform row after content.
                    val preceding = (1..2).none { offset ->
                        rowLevel(levels, sampleBuffer, width, pixels, position - offset * step) >= 0
                    }
                    // Upward scans return position + 1 so that the frame's top is the first
                    // content row.
                    if (preceding) return (if (step < 0) position + 1 else position) to level
                }
            }
            position += step
        }
        return null
    }

    private fun rowLevel(levels: IntArray, sampleBuffer: IntArray, width: Int, pixels: IntArray, row: Int): Int {
        // Each row is measured once; -1 records a row that failed the uniformity test.
        if (levels[row] != -2) return levels[row]
        for (sample in sampleBuffer.indices) {
            // Columns sit at (2s + 1) / 64 of the width, the centres of 32 equal strips.
            val axis = row * width + ((sample * 2 + 1) * width / (sampleBuffer.size * 2))
            val color = pixels[axis]
            sampleBuffer[sample] = max(
                color shr 16 and 0xff,
                max(color shr 8 and 0xff, color and 0xff)
            )
        }
        sampleBuffer.sort()
        val level = sampleBuffer[16]
        // A row counts as a band only if its median brightness is at most 64 and at least 26 of 32
        // samples lie within 7 of it.
        val consistent = level <= 64 && sampleBuffer.count { abs(it - level) <= 7 } >= 26
        levels[row] = if (consistent) level else -1
        return levels[row]
    }
}
