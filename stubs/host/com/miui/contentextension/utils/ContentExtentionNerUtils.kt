// Stands in for the portal's entity typing (com.miui.contentextension.utils.ContentExtentionNerUtils): 1 phone number, 2 web address, 3 e-mail, 4 street address, 0 none.
package com.miui.contentextension.utils

import android.util.Patterns
import io.github.libxposed.api.XposedDispatch
import java.util.regex.Pattern

object ContentExtentionNerUtils {
    // A city or district, then a street and its number: "北京市海淀区中关村大街27号".
    private val ADDRESS = Pattern.compile("\\p{IsHan}+[省市区县].*[路街道巷弄]\\d+号.*")

    @JvmStatic
    fun getNerType(text: String): Int = XposedDispatch.call(ContentExtentionNerUtils::class.java, "getNerType", arrayOf(text)) { a ->
        listOf(Patterns.PHONE, Patterns.WEB_URL, Patterns.EMAIL_ADDRESS, ADDRESS).indexOfFirst { it.matcher(a[0] as String).matches() } + 1
    } as Int
}
