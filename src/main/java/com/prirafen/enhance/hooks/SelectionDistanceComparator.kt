package com.prirafen.enhance.hooks

import android.graphics.PointF

/**
 * Orders selections by their rect's selectionDistance to center, nearest first.
 */
class SelectionDistanceComparator(private val center: PointF) : Comparator<OcrFallbackHook.Selection> {
    override fun compare(a: OcrFallbackHook.Selection, b: OcrFallbackHook.Selection): Int =
        compareValues(a.rect.selectionDistance(center), b.rect.selectionDistance(center))
}
