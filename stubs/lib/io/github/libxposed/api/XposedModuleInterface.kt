// Stands in for the libxposed API (not served); written from this module's callers only.
package io.github.libxposed.api

// The loader builds these params and passes them to the module's callbacks.
interface XposedModuleInterface {
    class ModuleLoadedParam(val processName: String, val isSystemServer: Boolean)

    class SystemServerStartingParam(val classLoader: ClassLoader)

    class PackageLoadedParam(val packageName: String, val defaultClassLoader: ClassLoader)

    class PackageReadyParam(val packageName: String, val classLoader: ClassLoader)

    class HotReloadingParam {
        var savedInstanceState: Any? = null
    }

    class HotReloadedParam(
        val savedInstanceState: Any?,
        val isSystemServer: Boolean,
        val processName: String,
        val oldHookHandles: List<XposedInterface.HookHandle>,
    )
}
