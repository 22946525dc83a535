// Stands in for system_server's PointerEventDispatcher: hands the touches read from an input channel to its listeners.
package com.android.server.wm

import android.view.InputChannel
import android.view.MotionEvent
import android.view.WindowManagerPolicyConstants.PointerEventListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PointerEventDispatcher(private val channel: InputChannel) {
    private val listeners = CopyOnWriteArrayList<PointerEventListener>()

    init { receivers[channel] = this }

    fun registerInputEventListener(listener: PointerEventListener) { listeners += listener }

    fun unregisterInputEventListener(listener: PointerEventListener) { listeners -= listener }

    fun dispose() { receivers.remove(channel) }

    companion object {
        // The receiving end of each input channel.
        private val receivers = ConcurrentHashMap<InputChannel, PointerEventDispatcher>()

        fun deliver(channel: InputChannel, event: MotionEvent) =
            receivers[channel]?.listeners?.forEach { it.onPointerEvent(event) }
    }
}
