/*
 * Attach does nothing. The isAlive check is needed because removing a listener from a dead
 * ViewTreeObserver throws IllegalStateException.
 */
package com.prirafen.enhance.ui

import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

/** 视图分离时从容器仍存活的 ViewTreeObserver 上移除预绘监听。 */
class CustomRulesPageMountListener(
  private val container: FrameLayout,
  private val listener: ViewTreeObserver.OnPreDrawListener,
) : View.OnAttachStateChangeListener {
  override fun onViewAttachedToWindow(v: View) {
  }
  override fun onViewDetachedFromWindow(v: View) {
    container.viewTreeObserver.takeIf { alive -> alive.isAlive }?.removeOnPreDrawListener(listener)
  }
}
