/*
 * Placeholder view that ignores the parent's measure specs and always reports width size*2 and
 * height size.
 */
package com.prirafen.enhance.ui

import android.app.Activity
import android.view.View

/** 固定尺寸的占位视图，宽为高的两倍。 */
class CustomRulesPageAttachSlot(
  private val size: Int,
  activity: Activity,
) : View(activity) {
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
    setMeasuredDimension(size * 2, size)
}
