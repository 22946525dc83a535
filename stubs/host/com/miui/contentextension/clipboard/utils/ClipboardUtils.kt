// Stands in for the portal's clipboard helper (com.miui.contentextension.clipboard.utils.ClipboardUtils).
package com.miui.contentextension.clipboard.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

object ClipboardUtils {
    // The intent a recognised entity of this type opens.
    @JvmStatic fun generateNerIntent(context: Context, type: String, text: String?): Intent? = when (type) {
        "URL" -> Intent(Intent.ACTION_VIEW, Uri.parse(text))
        "TEL" -> Intent(Intent.ACTION_DIAL, Uri.parse("tel:$text"))
        "MAIL" -> Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$text"))
        "LOC" -> Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(text)))
        else -> null
    }

    // The user agreed to the clipboard privacy notice.
    @JvmStatic fun isShowPrivacyDialog(context: Context): Boolean = false
}
