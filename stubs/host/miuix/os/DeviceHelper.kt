// Stands in for MIUI's device helper (miuix.os.DeviceHelper).
package miuix.os

import android.content.Context
import io.github.libxposed.api.XposedDispatch

object DeviceHelper {
    // A flip phone's outer screen is small.
    @JvmStatic
    fun isTinyScreen(context: Context): Boolean =
        XposedDispatch.call(DeviceHelper::class.java, "isTinyScreen", arrayOf(context)) {
            context.resources.configuration.screenHeightDp < 400
        } as Boolean
}
