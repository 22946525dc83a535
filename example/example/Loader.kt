// The loader's part (what an LSPosed-like framework does on the phone), for the example and the
// tests: it reads META-INF/xposed/java_init.list from the built module, creates the entry class and
// calls its callbacks for system_server, the portal and the catcher with the hosts' class loaders.
package example

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface.HotReloadedParam
import io.github.libxposed.api.XposedModuleInterface.HotReloadingParam
import io.github.libxposed.api.XposedModuleInterface.ModuleLoadedParam
import io.github.libxposed.api.XposedModuleInterface.PackageLoadedParam
import io.github.libxposed.api.XposedModuleInterface.PackageReadyParam
import io.github.libxposed.api.XposedModuleInterface.SystemServerStartingParam
import java.io.File
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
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
    val systemLoader: ClassLoader by lazy {
        ChildFirstLoader(hostLoader, "com.android.server.", File(hostLoader.getResource("example/Loader.class")!!.toURI()).parentFile.parentFile)
    }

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

    // The first load shares the host's class path; an update's code comes in a loader of its own, as
    // a new APK would, so its state starts fresh while the old code's stays behind, and, as on the
    // phone, it sees the framework but not the portal's own classes.
    fun newModule(update: Boolean = false): XposedModule {
        val loader = if (update) ChildFirstLoader(hostLoader, "com.prirafen.enhance.", hidden = listOf("com.miui.contentextension.", "org.greenrobot.")) else hostLoader
        val entry = loader.getResourceAsStream("META-INF/xposed/java_init.list")!!
            .bufferedReader().readLines().first { it.isNotBlank() }.trim()
        return Class.forName(entry, true, loader).getDeclaredConstructor().newInstance() as XposedModule
    }

    fun loadSystem(module: XposedModule) {
        // system_server's threads run with its own loader (the test thread's one sees android-all's window manager).
        val thread = Thread.currentThread()
        val context = thread.contextClassLoader
        thread.contextClassLoader = systemLoader
        try {
            module.onModuleLoaded(ModuleLoadedParam("system_server", true))
            module.onSystemServerStarting(SystemServerStartingParam(systemLoader))
        } finally {
            thread.contextClassLoader = context
        }
        // Then system_server boots its window manager, which the screen hold watches.
        systemLoader.loadClass("com.android.server.SystemServer").getMethod("start", Context::class.java)
            .invoke(null, RuntimeEnvironment.getApplication())
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun loadPackage(module: XposedModule, packageName: String) {
        module.onModuleLoaded(ModuleLoadedParam(packageName, false))
        module.onPackageLoaded(PackageLoadedParam(packageName, hostLoader))
        module.onPackageReady(PackageReadyParam(packageName, hostLoader))
    }

    fun loadAll(update: Boolean = false): XposedModule = newModule(update).also {
        loadSystem(it)
        loadPackage(it, PORTAL)
        loadPackage(it, CATCHER)
    }

    // Opens the portal's settings as a person would from the launcher.
    fun openSettings(): Activity = open(Intent().setClassName(PORTAL, "$PORTAL.setting.activity.MainSettingsActivity"))

    // Starts the screen an intent names, as the system would for the host's startActivity.
    fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className, true, hostLoader) as Class<Activity>
        return Robolectric.buildActivity(screen, intent).setup().get().also { Screen.settle() }
    }

    // Follows what a tap on the screen started, if anything.
    fun openStarted(from: Activity): Activity? = shadowOf(from).nextStartedActivity?.let(::open)

    // A module update: the old instance saves its state, a new one takes over with the old hooks.
    // Returns the new instance, or null when the old one declined the reload.
    fun hotReload(old: XposedModule, processName: String, isSystemServer: Boolean = false): XposedModule? {
        val saving = HotReloadingParam()
        if (!old.onHotReloading(saving)) return null
        return newModule(update = true).also {
            it.onHotReloaded(HotReloadedParam(saving.savedInstanceState, isSystemServer, processName, old.hookHandles.toList()))
        }
    }

    // Loads the classes under prefix itself, from the class files the parent finds, refuses those
    // under hidden, and loads everything else through the parent.
    private class ChildFirstLoader(parent: ClassLoader, private val prefix: String, private val root: File? = null, private val hidden: List<String> = emptyList()) : ClassLoader(parent) {
        override fun loadClass(name: String, resolve: Boolean): Class<*> {
            if (hidden.any(name::startsWith)) throw ClassNotFoundException(name)
            if (!name.startsWith(prefix)) return super.loadClass(name, resolve)
            synchronized(getClassLoadingLock(name)) {
                findLoadedClass(name)?.let { return it }
                val path = name.replace('.', '/') + ".class"
                val bytes = (root?.let { File(it, path).takeIf(File::isFile)?.readBytes() }
                    ?: parent.getResourceAsStream(path)?.use { it.readBytes() }) ?: throw ClassNotFoundException(name)
                return defineClass(name, bytes, 0, bytes.size)
            }
        }
    }
}
