/*
 * Defers presenting the popup until the root view is shown and a static boolean flag reads true,
 * then presents once through PopupHook. It listens both before each draw and for detachment, and
 * unregisters from both.
 */
package com.prirafen.enhance.hooks

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.prirafen.enhance.util.L
import com.prirafen.enhance.xposed.Runtime
import java.lang.reflect.Field
import java.lang.reflect.Method

class NativeExpansionListener(
    private val tree: ViewTreeObserver,
    private val root: ViewGroup,
    private val self: Any,
    private val service: Field,
    private val cl: ClassLoader,
    private val textMode: Method,
    private val card: Any
) : ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {

    override fun onPreDraw(): Boolean {
        // Stops waiting once the runtime is retired or a visible popup already serves this same
        // owner, so a second popup is not presented.
        if (Runtime.retired || PopupHook.sheetFor === self && PopupHook.popup?.isVisible() == true) {
            remove(); return true
        }
        if (!root.isShown || !service.getBoolean(null)) return true
        // Unregisters before presenting, so a later frame cannot present again even if
        // presentation throws.
        remove()
        // A text-mode result that is null or not a Boolean counts as false.
        runCatching { PopupHook.present(cl, self, textMode.invoke(card) as? Boolean == true) }
            .onFailure { L.w("Popup", "native expansion fallback failed: $it") }
        return true
    }

    override fun onViewAttachedToWindow(v: View) = Unit
    override fun onViewDetachedFromWindow(v: View) = remove()

    private fun remove() {
        if (tree.isAlive) tree.removeOnPreDrawListener(this)
        // A tree taken before the root was attached was merged into the window's tree.
        if (root.viewTreeObserver.isAlive) root.viewTreeObserver.removeOnPreDrawListener(this)
        root.removeOnAttachStateChangeListener(this)
    }
}
