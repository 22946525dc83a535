// Stands in for the portal's text recommendations (com.miui.contentextension.data.recognition.TextRecommendationUtils).
package com.miui.contentextension.data.recognition

import android.content.Context

object TextRecommendationUtils {
    // The portal's service splits the text into words for the card; here it splits at spaces.
    @JvmStatic
    fun getTextSegmentResponse(context: Context, text: String, isTextMode: Boolean): List<String> = text.split(Regex("\\s+"))
}
