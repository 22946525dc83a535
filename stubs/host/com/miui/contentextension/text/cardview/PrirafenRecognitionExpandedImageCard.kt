// Stands in for the portal's expanded image panel (com.miui.contentextension.text.cardview.PrirafenRecognitionExpandedImageCard).
package com.miui.contentextension.text.cardview

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.miui.contentextension.R
import io.github.libxposed.api.XposedDispatch

class PrirafenRecognitionExpandedImageCard(context: Context) : FrameLayout(context), View.OnClickListener {
    @JvmField val mRecognizeObject: TextView

    init {
        inflate(context, R.layout.card_view_prirafen_recognition_image_expanded, this)
        mRecognizeObject = findViewById<TextView>(R.id.recognition_object)!!
        mRecognizeObject.setOnClickListener(this)
    }

    // The portal calls this when the panel shows a new image.
    fun refresh() {
        XposedDispatch.call(this, "refresh", arrayOf()) { null }
    }

    // Repaints the panel with the service's current bitmap.
    fun doRefreshImage(animate: Boolean, reset: Boolean) = refresh()

    fun isTextMode(): Boolean = false

    fun enableOperations(enable: Boolean) {
        XposedDispatch.call(this, "enableOperations", arrayOf(enable)) { a -> mRecognizeObject.isEnabled = a[0] as Boolean }
    }

    // The portal's own buttons (object recognition) do nothing here.
    override fun onClick(v: View) {
        XposedDispatch.call(this, "onClick", arrayOf(v)) { null }
    }
}
