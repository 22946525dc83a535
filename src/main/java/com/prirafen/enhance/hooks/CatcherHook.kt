package com.prirafen.enhance.hooks

import io.github.libxposed.api.XposedInterface

/** The content catcher's hook: keeps its text and image pick jobs on (Config.CATCHER_JOBS). */
object CatcherHook {
    fun install(api: XposedInterface, cl: ClassLoader) {
    }

    // Pages injected by the old code get the new listener after a hot reload.
    fun refreshInjectedPages(cl: ClassLoader) {
    }
}
