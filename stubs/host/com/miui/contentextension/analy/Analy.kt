// Stands in for the portal's analytics (com.miui.contentextension.analy.Analy): each track* reports an event.
package com.miui.contentextension.analy

import android.content.Context
import android.util.Log
import io.github.libxposed.api.XposedDispatch

object Analy {
    @JvmStatic
    fun trackEvent(context: Context, event: String) {
        XposedDispatch.call(Analy::class.java, "trackEvent", arrayOf(context, event)) { Log.i("Analy", "track $event") }
    }
}
