// Stands in for the portal's utilities (com.miui.contentextension.utils.Utilities).
package com.miui.contentextension.utils

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context

/**
 * Null when getRunningTasks returns no task.
 */
object Utilities {
    @JvmStatic
    fun getTopActivity(context: Context): ComponentName? =
        context.getSystemService(ActivityManager::class.java)!!.getRunningTasks(1).firstOrNull()?.topActivity
}
