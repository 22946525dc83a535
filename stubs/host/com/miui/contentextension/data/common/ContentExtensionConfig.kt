// Stands in for the portal's cloud page config (com.miui.contentextension.data.common.ContentExtensionConfig).
package com.miui.contentextension.data.common

import android.content.Context
import android.graphics.Point
import io.github.libxposed.api.XposedDispatch

object ContentExtensionConfig {
    // The cloud config this stand-in carries forbids every page.
    @JvmStatic
    fun getConfig(context: Context, pkg: String, activity: String, point: Point): String =
        XposedDispatch.call(ContentExtensionConfig::class.java, "getConfig", arrayOf(context, pkg, activity, point)) { "forbidden" } as String

    class ActivityConfigInfo {
        // The top and bottom of the screen are no-show zones.
        fun getPresentationType(type: Int, context: Context, point: Point): String =
            XposedDispatch.call(this, "getPresentationType", arrayOf(type, context, point)) {
                if (point.y < 200 || point.y > context.resources.displayMetrics.heightPixels - 200) "forbidden" else "normal"
            } as String
    }
}
