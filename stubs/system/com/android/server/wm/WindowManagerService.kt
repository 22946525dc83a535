// Stands in for system_server's window manager (com.android.server.wm.WindowManagerService): one display of app windows.
package com.android.server.wm

import android.content.ComponentName
import android.content.Context
import android.view.WindowManagerPolicyConstants.PointerEventListener
import com.android.server.input.InputManagerService
import io.github.libxposed.api.XposedDispatch

class WindowManagerService(@JvmField val mContext: Context) {
    @JvmField val mGlobalLock = Any()
    @JvmField var mCurrentUserId = 0
    @JvmField val mInputManager = InputManagerService()
    private val display = DisplayContent(mInputManager).also { mInputManager.display = it }

    fun systemReady() {
        XposedDispatch.call(this, "systemReady", arrayOf()) { }
    }

    /**
     * The real method recomputes which window has focus, but this stub does no focus work of its
     * own.
     */
    fun updateFocusedWindowLocked(mode: Int, updateInputWindows: Boolean): Boolean =
        XposedDispatch.call(this, "updateFocusedWindowLocked", arrayOf(mode, updateInputWindows)) { true } as Boolean

    fun getDefaultDisplayContentLocked(): DisplayContent = display

    /**
     * displayId is ignored here, unlike the real service, which looks up that display.
     */
    fun registerPointerEventListener(listener: PointerEventListener, displayId: Int) =
        display.mPointerEventDispatcher.registerInputEventListener(listener)

    fun unregisterPointerEventListener(listener: PointerEventListener, displayId: Int) =
        display.mPointerEventDispatcher.unregisterInputEventListener(listener)

    // An app opens an activity: its window goes on top and takes focus.
    fun addWindow(component: ComponentName, uid: Int, secure: Boolean): WindowState =
        WindowState(ActivityRecord(component), uid, secure).also {
            synchronized(mGlobalLock) { display.windows += it; updateFocusedWindowLocked(0, true) }
        }
}
