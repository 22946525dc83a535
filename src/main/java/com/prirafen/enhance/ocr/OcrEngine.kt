package com.prirafen.enhance.ocr

import android.content.Context
import android.graphics.Bitmap

// A pluggable OCR backend. Implementations self-report whether their native
// runtime/model is present ([available]) and recognize text from a bitmap.
// Registered in [OcrEngines].
interface OcrEngine {
    /**
     * Key in OcrEngines; registering another engine with the same id replaces the earlier one.
     */
    val id: String
    val title: String
    fun available(context: Context): Boolean
    // Returns recognized, non-blank lines, or null when nothing could be recognized.
    fun read(bitmap: Bitmap, context: Context): List<String>?
}
