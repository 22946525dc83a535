// Stands in for system_server's display (com.android.server.wm.DisplayContent): its windows and pointer listeners.
package com.android.server.wm

import com.android.server.input.InputManagerService

class DisplayContent(inputManager: InputManagerService) {
    // Bottom to top; every window fills the screen.
    val windows = ArrayList<WindowState>()
    @JvmField val mPointerEventDispatcher = PointerEventDispatcher(inputManager.monitorInput("PointerEventDispatcher0", 0))

    fun getTouchableWinAtPointLocked(x: Float, y: Float): WindowState? = windows.lastOrNull()
}
