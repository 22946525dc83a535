package com.prirafen.enhance.util

import android.content.Context
import android.util.Log

object L {
    // Nothing to keep from the context; the call only exists so callers can initialise the logger.
    fun bind(c: Context) {}
    /**
     * Shared prefix lets all this module's output be filtered together.
     */
    private fun full(tag: String) = "PrirafenEnhance/$tag"
    fun d(tag: String, msg: String) { Log.d(full(tag), msg) }
    fun i(tag: String, msg: String) { Log.i(full(tag), msg) }
    fun w(tag: String, msg: String) { Log.w(full(tag), msg) }
    fun e(tag: String, msg: String, err: Throwable? = null) { Log.e(full(tag), msg, err) }
}
