package com.prirafen.enhance.hooks

import android.graphics.PointF

/**
 * Orders selections by their rect's distance to center, nearest first.
 */
internal class SelectionDistanceComparator(private val center: PointF) : Comparator<OcrFallbackHook.Selection> {
    override fun compare(a: OcrFallbackHook.Selection, b: OcrFallbackHook.Selection): Int =
        compareValues(OcrFallbackHook.distance(a.rect, center), OcrFallbackHook.distance(b.rect, center))
}
