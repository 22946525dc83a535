/*
 * Hooks three BlacklistUtils methods so that, while BLACKLIST_OFF is set, the two cloud fetches
 * return an empty ArrayList and getBlacklistIfNeed returns null without running. With the setting
 * off, every call proceeds unchanged. The setting is checked per call.
 */
package com.prirafen.enhance.hooks

import android.content.Context
import com.prirafen.enhance.config.Config
import com.prirafen.enhance.util.L
import io.github.libxposed.api.XposedInterface

/**
 * 云端黑名单下载阻断。
 */
object BlacklistHook {

    private const val BL = "com.miui.contentextension.setting.whitelist.utils.BlacklistUtils"

    @Volatile private var installed = false

    fun install(api: XposedInterface, cl: ClassLoader) {
        if (installed) return
        installed = true
        val cls = cls(cl, BL) ?: return

        // Each method that methodsAny returns for this name is hooked. If it returns none, nothing
        // is hooked here and no message follows.
        methodsAny(cls, "getBlacklistFromCloudOrAssets").forEach { m ->
            api.hook(m)
                .intercept { chain ->
                    if (chain.cfg(Config.BLACKLIST_OFF)) ArrayList<Any>()
                    else chain.proceed()
                }
            L.i("Blacklist", "getBlacklistFromCloudOrAssets hooked")
        }

        // The capital L here differs from the name above, and each name is matched by its exact
        // spelling.
        methodsAny(cls, "getBlackListFromCloud").forEach { m ->
            api.hook(m)
                .intercept { chain ->
                    if (chain.cfg(Config.BLACKLIST_OFF)) ArrayList<Any>()
                    else chain.proceed()
                }
            L.i("Blacklist", "getBlackListFromCloud hooked")
        }

        // getBlacklistIfNeed：直接拦下整段调用
        val cls2 = cls(cl, BL)
        if (cls2 != null) {
            // Only the overload taking a single Context is matched, so other signatures of
            // getBlacklistIfNeed stay unhooked.
            val entry = method(cls2, "getBlacklistIfNeed", Context::class.java)
            if (entry != null) {
                api.hook(entry)
                    .intercept { chain ->
                        if (chain.cfg(Config.BLACKLIST_OFF)) null
                        else chain.proceed()
                    }
                L.i("Blacklist", "getBlacklistIfNeed hooked")
            }
        }
    }
}
