// Stands in for the content catcher's page injection: its page configuration, the open pages, and the gesture listener a configured page gets when it opens.
package com.miui.contentcatcher

import io.github.libxposed.api.XposedDispatch
import miui.contentcatcher.InterceptorProxy

object PageInjector {
    // Activities the catcher has a configuration for; every other page is unconfigured.
    @JvmField val sConfiguredPages = hashSetOf("com.android.browser.BrowserActivity")
    @JvmField val sOpenPages = ArrayList<InterceptorProxy>()

    @JvmStatic
    fun injectPage(page: InterceptorProxy) {
        XposedDispatch.call(PageInjector::class.java, "injectPage", arrayOf(page)) { a ->
            val proxy = a[0] as InterceptorProxy
            sOpenPages.add(proxy)
            if (proxy.mToken.activityName in sConfiguredPages) proxy.setInterceptor(Interceptor())
        }
    }
}
