/*
 * Ignores the parent's measure specs and always reports size by size in pixels.
 */
package com.prirafen.enhance.ui

import android.app.Activity
import android.view.View

/** 固定尺寸的正方形占位视图。 */
class CustomRulesPageRepoSlot(
  private val size: Int,
  activity: Activity,
) : View(activity) {
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(size, size)
}
