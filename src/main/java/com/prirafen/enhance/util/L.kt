package com.prirafen.enhance.util

import android.content.Context
import android.util.Log

object L {
    // Nothing to keep from the context; the call only exists so callers can initialise the logger.
    fun bind(c: Context) {}
    /**
     * Shared prefix lets all this module's output be filtered together.
     */
    private fun full(t: String) = "PrirafenEnhance/$t"
    fun d(t: String, msg: String) { Log.d(full(t), msg) }
    fun i(t: String, msg: String) { Log.i(full(t), msg) }
    fun w(t: String, msg: String) { Log.w(full(t), msg) }
    fun e(t: String, msg: String, err: Throwable? = null) { Log.e(full(t), msg, err) }
}
