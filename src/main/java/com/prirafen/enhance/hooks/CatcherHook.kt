package com.prirafen.enhance.hooks

import com.prirafen.enhance.config.Config
import com.prirafen.enhance.util.L
import com.prirafen.enhance.xposed.Runtime
import io.github.libxposed.api.XposedInterface

/** The content catcher's hook: keeps its text and image pick jobs on (Config.CATCHER_JOBS). */
object CatcherHook {
    private const val MANAGER = "miui.contentcatcher.sdk.ContentCatcherManager"
    private const val INJECTOR = "com.miui.contentcatcher.PageInjector"
    private const val INTERCEPTOR = "com.miui.contentcatcher.Interceptor"
    private val JOBS = setOf("text_pick", "image_pick")

    // Throws when a lookup fails, so a hot reload that cannot hook the catcher fails.
    fun install(api: XposedInterface, cl: ClassLoader) {
        val manager = cls(cl, MANAGER) ?: error("$MANAGER missing")
        val update = method(manager, "updateClientConfig", String::class.java, String::class.java, BOOL)
            ?: error("updateClientConfig missing")
        val inject = cls(cl, INJECTOR)?.let { methodAny(it, "injectPage") } ?: error("injectPage missing")
        api.hook(update).intercept { chain ->
            val job = chain.getArg(1) as? String
            if (job in JOBS && chain.getArg(2) == false && on()) {
                chain.proceed(arrayOf(chain.getArg(0), job, true))
            } else chain.proceed()
        }
        api.hook(inject).intercept { chain ->
            chain.proceed().also { listen(cl, chain.getArg(0)) }
        }
        L.i("Catcher", "catcher jobs hooked")
    }

    // After a hot reload, the open pages left without a gesture listener get one.
    fun refreshInjectedPages(cl: ClassLoader) {
        val pages = cls(cl, INJECTOR)?.let { field(it, "sOpenPages") }?.get(null) as? List<*> ?: return
        pages.forEach { listen(cl, it) }
    }

    // The catcher sets its listener only on configured pages; the others get the same one.
    private fun listen(cl: ClassLoader, page: Any?) {
        if (page == null || !on() || fieldDeep(page, "mInterceptor")?.get(page) != null) return
        val interceptor = cls(cl, INTERCEPTOR)?.getDeclaredConstructor()?.newInstance() ?: return
        methodAny(page.javaClass, "setInterceptor")?.invoke(page, interceptor)
    }

    private fun on() = Config.get(Runtime.ctx(), Config.CATCHER_JOBS)
}
