/*
 * While Config.CTA_BYPASS is on, these hooks force consent and privacy-page checks on a
 * content-extension utility class. The OFF methods return false, the ON methods return true, and
 * requestPrivacyUpdate returns an empty string. Each intercept consults cfg on every call, so when
 * the setting is off the real method runs.
 */
package com.prirafen.enhance.hooks

import com.prirafen.enhance.config.Config
import com.prirafen.enhance.util.L
import io.github.libxposed.api.XposedInterface

/**
 * CTA 拦截(仅在 prirafen_enh_cta_bypass 开启时生效)。
 * OFF(返回 false): showCtaIfNeed/tryToShowNewCtaDialog/shouldShowPrivacyPage
 * ON(返回 true): isCtaOpen/isPrirafenCtaEnabled/isQSearchCtaEnabled/isDouyinPrivacyEnable
 * requestPrivacyUpdate → 返回空串。
 */
object CtaHook {
    private const val CTA = "com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil"
    private const val PM = "com.miui.privacypolicy.PrivacyManager"
    private val OFF = listOf("showCtaIfNeed", "tryToShowNewCtaDialog", "shouldShowPrivacyPage")
    private val ON = listOf("isCtaOpen", "isPrirafenCtaEnabled", "isQSearchCtaEnabled", "isDouyinPrivacyEnable")

    /**
     * Set before hooking, so repeat install calls return early instead of stacking a second
     * intercept on each method.
     */
    @Volatile private var installed = false

    fun install(api: XposedInterface, cl: ClassLoader) {
        if (installed) return
        installed = true
        cls(cl, CTA)?.let { c ->
            var n = 0
            // n counts hooked overloads, not names, so one name with two overloads adds 2.
            OFF.forEach { m -> methodsAny(c, m).forEach {
                api.hook(it).intercept { chain -> if (cfg(chain, Config.CTA_BYPASS)) false else chain.proceed() }; n++
            } }
            ON.forEach { m -> methodsAny(c, m).forEach {
                api.hook(it).intercept { chain -> if (cfg(chain, Config.CTA_BYPASS)) true else chain.proceed() }; n++
            } }
            L.i("Cta", "hooked $n methods")
        }
        cls(cl, PM)?.let { c ->
            methodsAny(c, "requestPrivacyUpdate").forEach { m ->
                api.hook(m).intercept { chain -> if (cfg(chain, Config.CTA_BYPASS)) "" else chain.proceed() }
            }
        }
    }
}
