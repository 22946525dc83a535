// Stands in for the portal's app launcher helper (com.miui.contentextension.utils.AppsUtils).
package com.miui.contentextension.utils

import android.content.Context
import android.content.Intent

object AppsUtils {
    // The portal starts apps from its service and float views, so always in a new task.
    @JvmStatic fun startActivity(context: Context, intent: Intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
