// Stands in for system_server's UI thread (com.android.server.UiThread); here it is the main looper.
package com.android.server

import android.os.Handler
import android.os.Looper

object UiThread {
    @JvmStatic
    fun getHandler(): Handler = Handler(Looper.getMainLooper())
}
