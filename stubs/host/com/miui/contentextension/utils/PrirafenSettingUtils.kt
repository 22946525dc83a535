// Stands in for the portal's settings helper (com.miui.contentextension.utils.PrirafenSettingUtils).
package com.miui.contentextension.utils

import android.content.Context
import android.provider.Settings
import io.github.libxposed.api.XposedDispatch

/**
 * Booleans live in Settings.System as 1 or 0; isPrirafenEnable reads its key directly, not through
 * XposedDispatch.
 */
object PrirafenSettingUtils {
    @JvmStatic
    fun getPrirafenSetting(context: Context, key: String, def: Boolean): Boolean =
        XposedDispatch.call(PrirafenSettingUtils::class.java, "getPrirafenSetting", arrayOf(context, key, def)) {
            Settings.System.getInt(context.contentResolver, key, if (def) 1 else 0) == 1
        } as Boolean

    @JvmStatic
    fun putPrirafenSetting(context: Context, key: String, value: Boolean) {
        XposedDispatch.call(PrirafenSettingUtils::class.java, "putPrirafenSetting", arrayOf(context, key, value)) {
            Settings.System.putInt(context.contentResolver, key, if (value) 1 else 0)
        }
    }

    // The portal's master switch.
    @JvmStatic
    fun isPrirafenEnable(context: Context): Boolean =
        Settings.System.getInt(context.contentResolver, "content_catcher_network_enabled_content_extension", 0) == 1
}
