/*
 * Hooks every declared method of the Analy class whose name starts with "track" so that, while
 * ANALYTICS_OFF is set, each call returns null without running the original. Otherwise the call
 * proceeds. The setting is read on every call, so toggling it needs no re-hooking.
 */
package com.prirafen.enhance.hooks

import com.prirafen.enhance.config.Config
import com.prirafen.enhance.util.L
import io.github.libxposed.api.XposedInterface

/**
 * 遥测黑洞——拦截 Analy 的全部 track* 方法。
 */
object AnalyticsHook {

    private const val ANALY = "com.miui.contentextension.analy.Analy"

    /**
     * Set before the class lookup, so a lookup that returns null is not retried by later install
     * calls.
     */
    @Volatile private var installed = false

    fun install(api: XposedInterface, cl: ClassLoader) {
        if (installed) return
        installed = true
        val cls = cls(cl, ANALY) ?: return

        var hooked = 0
        cls.declaredMethods
            .filter { it.name.startsWith("track") }
            .forEach { m ->
                api.hook(m)
                    .intercept { chain ->
                        if (chain.cfg(Config.ANALYTICS_OFF)) null
                        else chain.proceed()
                    }
                hooked++
            }
        L.i("Analytics", "hooked $hooked track* methods")
    }
}
