// Stands in for system_server's window (com.android.server.wm.WindowState) of an app activity.
package com.android.server.wm

class WindowState(@JvmField val mActivityRecord: ActivityRecord?, @JvmField val mOwnerUid: Int, private val secure: Boolean) {
    // The touch actions the app received, in order.
    @JvmField val mInputActions = ArrayList<Int>()

    fun isSecureLocked(): Boolean = secure
}
