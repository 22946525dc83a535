/*
 * Sends the owner's picked rectangle, clipped to the screenshot view's size, to its shape factory
 * as a shape change. It does nothing if the sheet now belongs to another owner or is closing, and
 * it swallows reflection failures.
 */
package com.prirafen.enhance.hooks

import android.graphics.Rect
import android.view.View
import com.prirafen.enhance.popup.SheetModel

class PresentPreDrawRunnable(
    private val target: View,
    private val self: Any,
    private val model: SheetModel,
    private val nativeBounds: Rect?
) : Runnable {
    override fun run() {
        if (PopupHook.sheetFor !== self || model.closing) return
        runCatching {
            val screenshot = self.fieldDeep("mScreenshotView")?.get(self) as? View ?: return
            val shapeField = screenshot.fieldDeep("shape") ?: return
            val textShape = shapeField.get(screenshot)
            // Leave an existing native selection alone.
            if (nativeBounds == null && textShape != null) {
                val existing = textShape.javaClass.methodAny("getSelectionRect")?.invoke(textShape) as? Rect
                if (existing != null && !existing.isEmpty) return
            }
            // Copies the picked rect, so the in-place intersect below leaves the owner's field
            // unchanged.
            val rect = (self.fieldDeep("mPickedRect")?.get(self) as? Rect)?.let(::Rect) ?: return
            // A rect wholly outside the view, for example left 1200 on a 1080-wide view, makes
            // intersect return false, and nothing is sent.
            if (!rect.intersect(0, 0, screenshot.width, screenshot.height)) return
            val factory = self.fieldDeep("mShapeFactory")?.get(self) ?: return
            factory.javaClass.methodAny("notifyShapeChanged")
                ?.invoke(factory, rect, screenshot)
        }
    }
}
