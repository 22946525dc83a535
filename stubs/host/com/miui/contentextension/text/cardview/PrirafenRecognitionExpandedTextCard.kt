// Stands in for the portal's expanded text panel (com.miui.contentextension.text.cardview.PrirafenRecognitionExpandedTextCard).
package com.miui.contentextension.text.cardview

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import com.miui.contentextension.R
import io.github.libxposed.api.XposedDispatch

class PrirafenRecognitionExpandedTextCard(context: Context) : FrameLayout(context) {
    @JvmField val mSegmentAdapter = SegmentAdapter()
    @JvmField val mTranslate: TextView

    init {
        inflate(context, R.layout.card_view_prirafen_recognition_text_expanded, this)
        mTranslate = findViewById<TextView>(R.id.recognition_translate)!!
    }

    // The portal calls this when the word selection changes.
    fun onSearchChanged(hasSelection: Boolean) {
        XposedDispatch.call(this, "onSearchChanged", arrayOf(hasSelection)) { a -> enableOperations(a[0] as Boolean) }
    }

    fun isTextMode(): Boolean = true

    fun enableOperations(enable: Boolean) {
        XposedDispatch.call(this, "enableOperations", arrayOf(enable)) { a -> mTranslate.isEnabled = a[0] as Boolean }
    }

    // The words the person picked in the panel.
    class SegmentAdapter {
        var selectedWords = ""
    }
}
