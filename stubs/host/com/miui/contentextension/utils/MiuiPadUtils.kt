// Stands in for the portal's pad helper (com.miui.contentextension.utils.MiuiPadUtils).
package com.miui.contentextension.utils

import android.content.Context
import android.content.res.Configuration
import io.github.libxposed.api.XposedDispatch

object MiuiPadUtils {
    // Desktop mode shows as a desk UI mode.
    @JvmStatic
    fun isPcMode(context: Context): Boolean =
        XposedDispatch.call(MiuiPadUtils::class.java, "isPcMode", arrayOf(context)) {
            context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_DESK
        } as Boolean
}
