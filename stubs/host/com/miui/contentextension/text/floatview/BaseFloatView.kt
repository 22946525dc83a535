// Stands in for the portal's float window base (com.miui.contentextension.text.floatview.BaseFloatView).
package com.miui.contentextension.text.floatview

import android.content.Context
import android.graphics.PixelFormat
import android.view.View
import android.view.WindowManager

/**
 * Adds the view as an unfocusable overlay window; hide removes it at most once, as mIsFinishing
 * stays set.
 */
open class BaseFloatView(context: Context) {
    @JvmField var mMainView: View? = null
    @JvmField var mIsFinishing = false
    private val windowManager = context.getSystemService(WindowManager::class.java)!!
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    )

    protected fun show(view: View) {
        mMainView = view
        windowManager.addView(view, params)
    }

    fun updateViewLayout() = windowManager.updateViewLayout(mMainView, params)

    // Removes the window, if it is shown and not already going.
    protected fun hide() {
        if (mMainView == null || mIsFinishing) return
        mIsFinishing = true
        windowManager.removeView(mMainView)
    }
}
