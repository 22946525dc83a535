// Stands in for the portal's CTA and privacy consent helper (com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil), on a phone whose user has not agreed yet.
package com.miui.contentextension.utils

import android.content.Context
import io.github.libxposed.api.XposedDispatch

/**
 * Each check's XposedDispatch.call block gives a fixed answer: true for the three show checks,
 * false for the four others.
 */
object CtaAndPrivacyUpdateUtil {
    @JvmStatic
    fun showCtaIfNeed(context: Context): Boolean = answer("showCtaIfNeed", context, true)

    @JvmStatic
    fun tryToShowNewCtaDialog(context: Context): Boolean = answer("tryToShowNewCtaDialog", context, true)

    @JvmStatic
    fun shouldShowPrivacyPage(context: Context): Boolean = answer("shouldShowPrivacyPage", context, true)

    @JvmStatic
    fun isCtaOpen(context: Context): Boolean = answer("isCtaOpen", context, false)

    @JvmStatic
    fun isPrirafenCtaEnabled(context: Context): Boolean = answer("isPrirafenCtaEnabled", context, false)

    @JvmStatic
    fun isQSearchCtaEnabled(context: Context): Boolean = answer("isQSearchCtaEnabled", context, false)

    @JvmStatic
    fun isDouyinPrivacyEnable(context: Context): Boolean = answer("isDouyinPrivacyEnable", context, false)

    private fun answer(name: String, context: Context, value: Boolean): Boolean =
        XposedDispatch.call(CtaAndPrivacyUpdateUtil::class.java, name, arrayOf(context)) { value } as Boolean
}
