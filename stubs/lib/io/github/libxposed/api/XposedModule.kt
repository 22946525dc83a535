// Stands in for the libxposed API (not served); written from this module's callers only.
package io.github.libxposed.api

import android.util.Log
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList

abstract class XposedModule : XposedInterface {
    // Every hook this instance made; the loader passes them as the next instance's oldHookHandles.
    val hookHandles: MutableList<XposedInterface.HookHandle> = CopyOnWriteArrayList()

    override fun hook(origin: Method) = XposedInterface.HookBuilder(origin, hookHandles)

    override fun log(priority: Int, tag: String, msg: String, tr: Throwable?) {
        Log.println(priority, tag, if (tr == null) msg else msg + "\n" + Log.getStackTraceString(tr))
    }

    open fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {}

    open fun onSystemServerStarting(param: XposedModuleInterface.SystemServerStartingParam) {}

    open fun onPackageLoaded(param: XposedModuleInterface.PackageLoadedParam) {}

    open fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {}

    // False declines the reload.
    open fun onHotReloading(param: XposedModuleInterface.HotReloadingParam): Boolean = false

    // Removes the old code's hooks before the new code installs its own.
    open fun onHotReloaded(param: XposedModuleInterface.HotReloadedParam) {
        param.oldHookHandles.forEach { it.unhook() }
    }
}
