// Stands in for the portal's selector window (the service's mMainFloatView): the screenshot with the picked area and the expanded card.
package com.miui.contentextension.text.floatview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import com.miui.contentextension.services.TextContentExtensionService
import com.miui.contentextension.text.cardview.PrirafenRecognitionExpandedImageCard
import com.miui.contentextension.text.cardview.PrirafenRecognitionExpandedTextCard

class PrirafenMainFloatView(private val context: Context) : BaseFloatView(context) {
    @JvmField var mScreenShot: Bitmap? = null
    @JvmField var mPickedRect = Rect()
    @JvmField val mScreenshotView = ScreenshotView(context)
    @JvmField val mShapeFactory = ShapeFactory()
    @JvmField val mTextCard = PrirafenRecognitionExpandedTextCard(context)
    @JvmField val mImageCard = PrirafenRecognitionExpandedImageCard(context)

    // Shows the screenshot and, with showCard, the expanded card of the service's mode.
    fun showFloatView(showCard: Boolean) {
        val text = TextContentExtensionService.isTextMode()
        mTextCard.visibility = if (showCard && text) View.VISIBLE else View.GONE
        mImageCard.visibility = if (showCard && !text) View.VISIBLE else View.GONE
        if (mMainView == null) show(FrameLayout(context).apply { addView(mScreenshotView); addView(mTextCard); addView(mImageCard) })
    }

    fun hideFloatView() = hide()

    class ScreenshotView(context: Context) : View(context) {
        @JvmField var shape: Shape? = null
    }

    class Shape(private val rect: Rect) {
        fun getSelectionRect(): Rect = rect
    }

    // Draws the picked area's outline on the screenshot and cuts it out.
    class ShapeFactory {
        private var rect = Rect()

        fun notifyShapeChanged(rect: Rect, view: View) {
            this.rect = Rect(rect)
            (view as ScreenshotView).shape = Shape(this.rect)
            view.invalidate()
        }

        fun getPartialBitmap(shot: Bitmap): Bitmap? =
            if (rect.isEmpty) null else Bitmap.createBitmap(shot, rect.left, rect.top, rect.width(), rect.height())
    }
}
