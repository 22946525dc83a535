// The loader's part (what an LSPosed-like framework does on the phone), for the example and the
// tests: it reads META-INF/xposed/java_init.list from the built module, creates the entry class and
// calls its callbacks for system_server, the portal and the catcher with the hosts' class loaders.
package example

import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface.HotReloadedParam
import io.github.libxposed.api.XposedModuleInterface.HotReloadingParam
import io.github.libxposed.api.XposedModuleInterface.ModuleLoadedParam
import io.github.libxposed.api.XposedModuleInterface.PackageLoadedParam
import io.github.libxposed.api.XposedModuleInterface.PackageReadyParam
import io.github.libxposed.api.XposedModuleInterface.SystemServerStartingParam
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import java.io.File
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Loader {
    const val PORTAL = "com.miui.contentextension"
    const val CATCHER = "com.miui.contentcatcher"
    const val MODULE = "io.github.example.PrirafenEnhance"

    // The portal and catcher stand-ins share the class path with the module, as one app process would.
    val hostLoader: ClassLoader get() = Loader::class.java.classLoader!!

    // android-all already holds com.android.server.wm.WindowManagerService, so the system_server
    // stand-in's classes load child-first through a loader of their own.
    val systemLoader: ClassLoader by lazy { SystemServerLoader(hostLoader) }

    // Installs the built module's APK on the phone, as the module manager would: the APK carries the
    // build's prirafen-reload.properties; change lets a run play an updated module.
    fun installModule(change: (Properties) -> Unit = {}) {
        val fingerprints = Properties()
        hostLoader.getResourceAsStream("prirafen-reload.properties")!!.use(fingerprints::load)
        change(fingerprints)
        val apk = File.createTempFile("module", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("prirafen-reload.properties"))
            fingerprints.store(zip, null)
        }
        val app = ApplicationInfo().apply { packageName = MODULE; sourceDir = apk.path }
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = MODULE; applicationInfo = app })
    }

    fun newModule(): XposedModule {
        val entry = hostLoader.getResourceAsStream("META-INF/xposed/java_init.list")!!
            .bufferedReader().readLines().first { it.isNotBlank() }.trim()
        return Class.forName(entry, true, hostLoader).getDeclaredConstructor().newInstance() as XposedModule
    }

    fun loadSystem(module: XposedModule) {
        module.onModuleLoaded(ModuleLoadedParam("system_server", true))
        module.onSystemServerStarting(SystemServerStartingParam(systemLoader))
    }

    fun loadPackage(module: XposedModule, packageName: String) {
        module.onModuleLoaded(ModuleLoadedParam(packageName, false))
        module.onPackageLoaded(PackageLoadedParam(packageName, hostLoader))
        module.onPackageReady(PackageReadyParam(packageName, hostLoader))
    }

    fun loadAll(): XposedModule = newModule().also {
        loadSystem(it)
        loadPackage(it, PORTAL)
        loadPackage(it, CATCHER)
    }

    // Opens the portal's settings as a person would from the launcher; returns its window's view.
    fun openSettings(): View {
        val settings = Class.forName("$PORTAL.setting.activity.MainSettingsActivity", true, hostLoader)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(settings as Class<Activity>).setup().get()
        Screen.settle()
        return activity.window.decorView
    }

    // A module update: the old instance saves its state, a new one takes over with the old hooks.
    // Returns the new instance, or null when the old one declined the reload.
    fun hotReload(old: XposedModule, processName: String, isSystemServer: Boolean = false): XposedModule? {
        val saving = HotReloadingParam()
        if (!old.onHotReloading(saving)) return null
        return newModule().also {
            it.onHotReloaded(HotReloadedParam(saving.savedInstanceState, isSystemServer, processName, old.hookHandles.toList()))
        }
    }

    private class SystemServerLoader(parent: ClassLoader) : ClassLoader(parent) {
        private val root = File(Loader::class.java.protectionDomain.codeSource.location.toURI())

        override fun loadClass(name: String, resolve: Boolean): Class<*> {
            if (!name.startsWith("com.android.server.")) return super.loadClass(name, resolve)
            synchronized(getClassLoadingLock(name)) {
                findLoadedClass(name)?.let { return it }
                val file = File(root, name.replace('.', '/') + ".class")
                if (!file.isFile) throw ClassNotFoundException(name)
                val bytes = file.readBytes()
                return defineClass(name, bytes, 0, bytes.size)
            }
        }
    }
}
