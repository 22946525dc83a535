package com.prirafen.enhance.xposed

import android.app.Application
import android.content.Context
import android.view.View
import com.prirafen.enhance.hooks.callNoArgs
import com.prirafen.enhance.hooks.fieldDeep
import io.github.libxposed.api.XposedInterface

/** Process-wide state of the module in the hooked process. */
object Runtime {
    @Volatile private var xposed: XposedInterface? = null
    @Volatile var app: Application? = null
    // Set on hot reload; the old code's late callbacks check it and drop themselves.
    @Volatile private var dead = false
    val retired: Boolean get() = dead

    fun setApi(api: XposedInterface) { xposed = api }

    fun setRetired(value: Boolean) { dead = value }

    fun currentApplication(): Application? = runCatching {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Application
    }.getOrNull()

    fun ctx(): Context? = app ?: currentApplication()

    fun of(o: Any?): Context? = when (o) {
        null -> null
        is Context -> o
        is View -> o.context
        else -> o.callNoArgs("getContext") as? Context
            ?: runCatching { o.fieldDeep("mContext")?.get(o) as? Context }.getOrNull()
    }
}
