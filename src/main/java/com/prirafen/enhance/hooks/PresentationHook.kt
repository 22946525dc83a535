/*
 * Installs two hooks on the content extension config classes, guarded by a flag so that later
 * calls return early. When the page-config setting is on, a getConfig result of "forbidden"
 * becomes "normal". When the valid-area setting is on, getPresentationType returns "normal"
 * without running the original. Each setting is read through cfg, which uses a Context in the
 * call's first argument, or otherwise the runtime context.
 */
package com.prirafen.enhance.hooks

import android.content.Context
import android.graphics.Point
import com.prirafen.enhance.config.Config
import com.prirafen.enhance.util.L
import io.github.libxposed.api.XposedInterface

object PresentationHook {

    private const val CFG = "com.miui.contentextension.data.common.ContentExtensionConfig"
    private const val ACT_CFG =
        "com.miui.contentextension.data.common.ContentExtensionConfig\$ActivityConfigInfo"
    @Volatile private var installed = false

    fun install(api: XposedInterface, cl: ClassLoader) {
        if (installed) return
        installed = true

        cl.cls(CFG)?.method(
            "getConfig",
            Context::class.java, String::class.java, String::class.java, Point::class.java
        )?.let { method ->
            api.hook(method).intercept { chain ->
                val result = chain.proceed() as? String
                // The original runs first so its result can be inspected. Other strings pass
                // through unchanged, but a non-String result becomes null.
                if (chain.cfg(Config.PAGE_CONFIG) && result == "forbidden") {
                    L.d("Presentation", "getConfig forbidden -> normal")
                    return@intercept "normal"
                }
                result
            }
            L.i("Presentation", "getConfig hooked")
        }

        cl.cls(ACT_CFG)?.method("getPresentationType", INT, Context::class.java, Point::class.java)
            ?.let { method ->
                api.hook(method).intercept { chain ->
                    if (chain.cfg(Config.VALID_AREA)) return@intercept "normal"
                    chain.proceed()
                }
                L.i("Presentation", "getPresentationType hooked")
            }
    }
}
