/*
 * Collects tagged diagnostic lines in a bounded in-memory buffer and mirrors the whole buffer into
 * a global system setting from a background handler thread.
 */
package com.prirafen.enhance.util

import android.os.Handler
import android.os.HandlerThread
import android.provider.Settings

object FLog {
    private const val KEY = "prirafen_popup_diag"
    private val buffer = StringBuilder()
    private val handler by lazy { HandlerThread("PrirafenDiag").apply { start() }.let { Handler(it.looper) } }
    private val flush = Runnable {
        val s = synchronized(buffer) { buffer.toString() }
        runCatching { com.prirafen.enhance.xposed.Runtime.ctx()?.let { Settings.Global.putString(it.contentResolver, KEY, s) } }
    }
    fun w(tag: String, msg: String) {
        synchronized(buffer) {
            buffer.append("[$tag] $msg\n")
            // Keeps only the newest 3000 characters; a 3050-character buffer drops its first 50.
            if (buffer.length > 3000) buffer.delete(0, buffer.length - 3000)
            // Cancelling before reposting debounces, so several writes within 100 ms lead to a
            // single flush.
            handler.removeCallbacks(flush); handler.postDelayed(flush, 100)
        }
    }
    fun clear() { synchronized(buffer) { buffer.setLength(0); handler.removeCallbacks(flush); handler.post(flush) } }
}
