/*
 * Overlay frame that lets touches fall through to the views beneath unless they land on the menu
 * controls.
 */
package com.prirafen.enhance.ui

import android.app.Activity
import android.graphics.Rect
import android.view.MotionEvent
import android.widget.FrameLayout

class CustomRulesPageMenuLayer(
  private val page: CustomRulesPage,
  activity: Activity,
) : FrameLayout(activity) {
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    // While the menu is closed, only the initial down is filtered; returning false there makes the
    // rest of the gesture skip this layer. Touches are accepted on either anchor or on a strip
    // page.dp(150) wide at the mirror's right edge.
    if (ev.actionMasked == MotionEvent.ACTION_DOWN && !page.menuOpen) {
      // 菜单未展开时，只接收落在锚点或镜像右侧区域内的按下事件，其余放行
      if (page.menuAnchorBounds?.contains(ev.x.toInt(), ev.y.toInt()) != true &&
        page.repoAnchorBounds?.contains(ev.x.toInt(), ev.y.toInt()) != true
      ) {
        // Without mirror bounds, any down outside both anchors passes through.
        val mirror = page.mirrorBounds ?: return false
        if (!Rect(mirror.right - page.dp(150), mirror.top, mirror.right, mirror.bottom)
            .contains(ev.x.toInt(), ev.y.toInt())
        ) {
          return false
        }
      }
    }
    return super.dispatchTouchEvent(ev)
  }
}
