// Stands in for the portal's OCR wrapper (com.miui.contentextension.utils.ContentExtentionOcrUtils): the phone's OCR service reads a bitmap's text.
package com.miui.contentextension.utils

import android.app.ActivityThread
import android.graphics.Bitmap
import com.xiaomi.taiyi.api.ocr.OcrAbility
import io.github.libxposed.api.XposedDispatch

class ContentExtentionOcrUtils {
    // Whether text was found, and the text.
    @Suppress("UNCHECKED_CAST")
    fun getOcrResult(bitmap: Bitmap): Pair<Boolean, String> = XposedDispatch.call(this, "getOcrResult", arrayOf(bitmap)) { a ->
        val text = OcrAbility(ActivityThread.currentApplication()).doOCR(a[0] as Bitmap).total_text
        Pair(text.isNotBlank(), text)
    } as Pair<Boolean, String>

    companion object {
        // Not final (it is on the phone, where ART lets the module swap it anyway): the JVM refuses to set a final static.
        private var `INSTANCE$delegate` = lazy { ContentExtentionOcrUtils() }
        @JvmStatic val INSTANCE: ContentExtentionOcrUtils get() = `INSTANCE$delegate`.value
    }
}
