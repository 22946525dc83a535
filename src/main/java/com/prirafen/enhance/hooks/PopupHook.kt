package com.prirafen.enhance.hooks

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import io.github.libxposed.api.XposedInterface

/** Shows the recognition sheet over the portal's selector window in place of its expanded card. */
object PopupHook {
    /** The sheet's root view inside the selector window. */
    class Popup(val root: View) {
        fun isVisible(): Boolean = root.isAttachedToWindow && root.isShown
    }

    // The selector window that the current sheet belongs to.
    @Volatile var sheetFor: Any? = null
    @Volatile var popup: Popup? = null

    fun install(api: XposedInterface, cl: ClassLoader) {
    }

    // An open sheet runs the old code's views, so it cannot be reloaded in place.
    fun reloadBlockReason(cl: ClassLoader): String? =
        if (popup?.isVisible() == true) "recognition sheet is open" else null

    fun retire() {
        popup?.root?.let { (it.parent as? ViewGroup)?.removeView(it) }
        popup = null
        sheetFor = null
    }

    fun present(cl: ClassLoader, self: Any, textMode: Boolean) {
    }

    fun applyInitialPicture(cl: ClassLoader, window: Any, frame: Rect) {
    }

    fun applyInitialText(cl: ClassLoader, window: Any, rect: Rect, text: String) {
    }
}
