// Stands in for system_server's boot (com.android.server.SystemServer): starts the window manager once.
package com.android.server

import android.content.Context
import android.os.SystemProperties
import com.android.server.wm.WindowManagerService

object SystemServer {
    private var wms: WindowManagerService? = null

    // The phone boots once; later calls return the running window manager.
    @JvmStatic
    fun start(context: Context): WindowManagerService {
        SystemProperties.set("sys.boot_completed", "1")
        return wms ?: WindowManagerService(context).also { wms = it; it.systemReady() }
    }
}
