// Stands in for system_server's input manager (com.android.server.input.InputManagerService): the touchscreen's events go to the input monitors and the touched window.
package com.android.server.input

import android.os.IBinder
import android.view.IInputMonitorHost
import android.view.InputChannel
import android.view.InputEvent
import android.view.InputMonitor
import android.view.MotionEvent
import android.view.SurfaceControl
import com.android.server.UiThread
import com.android.server.wm.DisplayContent
import com.android.server.wm.PointerEventDispatcher
import com.android.server.wm.WindowState
import java.util.concurrent.CopyOnWriteArrayList

class InputManagerService {
    internal var display: DisplayContent? = null
    private val monitors = CopyOnWriteArrayList<InputChannel>()
    // The window the current gesture goes to; null once a monitor pilfered it.
    private var touched: WindowState? = null

    fun monitorInput(name: String, displayId: Int): InputChannel = InputChannel().also { monitors += it }

    fun monitorGestureInput(token: IBinder, name: String, displayId: Int): InputMonitor {
        val channel = monitorInput(name, displayId)
        return InputMonitor(channel, object : IInputMonitorHost.Stub() {
            // The app's window gets a cancel and no more of this gesture.
            override fun pilferPointers() {
                touched?.mInputActions?.add(MotionEvent.ACTION_CANCEL)
                touched = null
            }

            override fun dispose() { monitors -= channel }
        }, SurfaceControl())
    }

    // A touch on the screen, read on the UI thread as the phone's input dispatcher does.
    fun injectInputEvent(event: InputEvent, mode: Int): Boolean = UiThread.getHandler().post {
        val e = event as MotionEvent
        if (e.actionMasked == MotionEvent.ACTION_DOWN) touched = display?.getTouchableWinAtPointLocked(e.x, e.y)
        touched?.mInputActions?.add(e.actionMasked)
        monitors.forEach { PointerEventDispatcher.deliver(it, e) }
    }
}
