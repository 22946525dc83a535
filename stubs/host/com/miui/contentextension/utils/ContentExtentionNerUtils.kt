// Stands in for the portal's entity typing (com.miui.contentextension.utils.ContentExtentionNerUtils): 1 phone number, 2 web address, 3 e-mail, 0 none.
package com.miui.contentextension.utils

import android.util.Patterns
import io.github.libxposed.api.XposedDispatch

object ContentExtentionNerUtils {
    @JvmStatic
    fun getNerType(text: String): Int = XposedDispatch.call(ContentExtentionNerUtils::class.java, "getNerType", arrayOf(text)) { a ->
        listOf(Patterns.PHONE, Patterns.WEB_URL, Patterns.EMAIL_ADDRESS).indexOfFirst { it.matcher(a[0] as String).matches() } + 1
    } as Int
}
