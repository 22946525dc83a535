// Stands in for the phone's privacy policy service (com.miui.privacypolicy.PrivacyManager).
package com.miui.privacypolicy

import android.content.Context
import io.github.libxposed.api.XposedDispatch

object PrivacyManager {
    // The policy version the user still has to agree to.
    @JvmStatic
    fun requestPrivacyUpdate(context: Context, pkg: String): String =
        XposedDispatch.call(PrivacyManager::class.java, "requestPrivacyUpdate", arrayOf(context, pkg)) { "2" } as String
}
