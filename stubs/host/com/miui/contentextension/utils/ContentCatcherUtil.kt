// Stands in for the portal's catcher helper (com.miui.contentextension.utils.ContentCatcherUtil).
package com.miui.contentextension.utils

import android.content.Context
import android.provider.Settings
import io.github.libxposed.api.XposedDispatch
import miui.contentcatcher.sdk.ContentCatcherManager

object ContentCatcherUtil {
    @JvmStatic
    fun getIntForUser(context: Context, key: String): Int =
        XposedDispatch.call(ContentCatcherUtil::class.java, "getIntForUser", arrayOf(context, key)) {
            Settings.System.getInt(context.contentResolver, key, 0)
        } as Int

    // The cloud default: one-finger press.
    @JvmStatic
    fun getCatcherPressMode(context: Context): Int =
        XposedDispatch.call(ContentCatcherUtil::class.java, "getCatcherPressMode", arrayOf(context)) { 1 } as Int

    // Subscribes the portal to the catcher's text and image picks, or drops them.
    @JvmStatic
    fun switchCatcherConfig(context: Context, enable: Boolean) {
        XposedDispatch.call(ContentCatcherUtil::class.java, "switchCatcherConfig", arrayOf(context, enable)) {
            ContentCatcherManager.getInstance().updateClientConfig(context.packageName, "text_pick", enable)
            ContentCatcherManager.getInstance().updateClientConfig(context.packageName, "image_pick", enable)
        }
    }
}
