/*
 * Receives libxposed lifecycle callbacks and installs hooks into two app packages, Config.HOST and
 * Config.CATCHER, and into system_server. On normal start, onPackageLoaded prepares shared Runtime
 * state for the host, and onPackageReady passes each package to installPackage, which runs its
 * hook installers and records its ClassLoader. On hot reload, the old instance's onHotReloading
 * compares reload fingerprints, retires old hook state on the main thread and stores the hook
 * targets in savedInstanceState. The new instance's onHotReloaded reads those targets back and
 * reinstalls the hooks on them. Runtime, hostLoader and catcherLoader are the state that ties
 * normal installation to reloading.
 */
package com.prirafen.enhance.xposed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import com.prirafen.enhance.config.Config
import com.prirafen.enhance.copydirect.RuleRepository
import com.prirafen.enhance.hooks.AnalyticsHook
import com.prirafen.enhance.hooks.BlacklistHook
import com.prirafen.enhance.hooks.BubbleIcon
import com.prirafen.enhance.hooks.CatcherHook
import com.prirafen.enhance.hooks.CopyDirectBubbleHook
import com.prirafen.enhance.hooks.CtaHook
import com.prirafen.enhance.hooks.DevModeHook
import com.prirafen.enhance.hooks.InvokeHook
import com.prirafen.enhance.hooks.MediaCaptureHook
import com.prirafen.enhance.hooks.NerReplayHook
import com.prirafen.enhance.hooks.OcrFallbackHook
import com.prirafen.enhance.hooks.PopupHook
import com.prirafen.enhance.hooks.PresentationHook
import com.prirafen.enhance.hooks.ScreenHoldHook
import com.prirafen.enhance.hooks.ScreenHoldReceiver
import com.prirafen.enhance.hooks.ServiceGuardHook
import com.prirafen.enhance.hooks.SettingsHook
import com.prirafen.enhance.hooks.ShareHook
import com.prirafen.enhance.hooks.ViewGifCapture
import com.prirafen.enhance.ocr.PPOcrEngine
import com.prirafen.enhance.util.L
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.util.Properties
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile

/**
 * Xposed module entry. Installs hooks into the portal (com.miui.contentextension)
 * and ContentCatcher per package, installs the screen hold in system_server and
 * handles hot reloads.
 */
class ModuleEntry : XposedModule() {

    // Reload fingerprints bundled with the code loaded in this ClassLoader;
    // null when the resource is missing.
    private val ownFingerprints: Properties? by lazy {
        // getResourceAsStream returns null when the resource is absent, which makes the property
        // null; use closes the stream after loading.
        javaClass.getResourceAsStream("/prirafen-reload.properties")
            ?.use { stream ->
                val snapshot = Properties()
                snapshot.load(stream)
                snapshot
            }
    }

    // ClassLoaders of the hooked portal and catcher, kept for hot reload.
    @Volatile private var hostLoader: ClassLoader? = null
    @Volatile private var catcherLoader: ClassLoader? = null

    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        ownFingerprints // load the fingerprints eagerly
        Log.i(TAG, "module loaded, process=${param.processName}")
        // In system_server the thread's context ClassLoader is the target, and failures are only
        // logged by installScreenHold.
        if (param.isSystemServer) {
            Thread.currentThread().contextClassLoader?.let { installScreenHold(it) }
        }
    }

    override fun onSystemServerStarting(param: XposedModuleInterface.SystemServerStartingParam) {
        installScreenHold(param.classLoader)
    }

    // True only when every named group's fingerprint in the installed APK
    // matches the one loaded in this ClassLoader.
    private fun unchanged(ctx: Context?, groups: List<String>): Boolean = try {
        // Any missing piece, whether fingerprints, context, APK path or entry, yields false, which
        // means "changed" and lets the reload go ahead; exceptions are treated the same way by the
        // catch below.
        val own = ownFingerprints ?: return false
        val pm = ctx?.packageManager ?: return false
        // Looks up the installed APK of the module package; its sourceDir is the file whose
        // fingerprints are compared with the loaded ones.
        val apkPath = pm.getApplicationInfo("io.github.example.PrirafenEnhance", 0)
            ?.sourceDir ?: return false
        ZipFile(apkPath).use { zip ->
            val entry = zip.getEntry("prirafen-reload.properties") ?: return false
            val fresh = Properties()
            zip.getInputStream(entry).use { fresh.load(it) }
            // Example: groups ["portal"], own portal=a1, fresh portal=a1 gives true and skips the
            // reload. A key missing from own always gives false. An empty list would give true,
            // but onHotReloading always passes at least one group.
            groups.all { key ->
                own.getProperty(key) != null && own.getProperty(key) == fresh.getProperty(key)
            }
        }
    } catch (t: Throwable) {
        false
    }

    override fun onHotReloading(param: XposedModuleInterface.HotReloadingParam): Boolean {
        val wms = ScreenHoldHook.currentWindowManager()
        val host = hostLoader
        val catcher = catcherLoader
        if (wms == null && host == null && catcher == null) {
            // Nothing was hooked in this process: decline the reload.
            return false
        }
        // Each live hook target maps to one fingerprint group, so only the parts hooked in this
        // process are compared.
        val groups = buildList {
            if (wms != null) add("system")
            if (host != null) add("portal")
            if (catcher != null) add("catcher")
        }
        // Without a portal application, system_server falls back to the window manager's context.
        val ctx = Runtime.ctx() ?: wms?.let { ScreenHoldHook.contextOf(it) }
        if (unchanged(ctx, groups)) {
            log(Log.INFO, TAG, "unchanged reload groups: $groups; skipping hot reload")
            return false
        }
        // The Boolean from reloadModified is discarded. The result says only whether the action
        // ran on the main thread, so a blocked main thread declines the reload.
        return onMainThread { reloadModified(wms, host, catcher, param) }
    }

    private fun reloadModified(
        wms: Any?, host: ClassLoader?, catcher: ClassLoader?,
        param: XposedModuleInterface.HotReloadingParam,
    ): Boolean {
        var restartRequested = false
        if (host != null) {
            // Checks are tried in order and the first reason wins. freezeNativeLoad and
            // retireIfIdle are only called when every earlier check found nothing.
            val blockReason =
                PopupHook.reloadBlockReason(host)
                    ?: when {
                        SettingsHook.hasLivePage() -> "portal settings page is open"
                        OcrFallbackHook.hasPendingReset() -> "OCR reset is still pending"
                        !PPOcrEngine.freezeNativeLoad() -> "PP-OCR JNI is loaded"
                        !HostWorkers.retireIfIdle() -> "portal background work is still running"
                        else ->
                            null
                    }
            if (blockReason != null) {
                Log.i(TAG, "hot reload will restart the portal: $blockReason")
                restartRequested = true
            } else {
                // Nothing blocks an in-place reload: allow native loading again.
                PPOcrEngine.resumeNativeLoad()
            }
            // Retirement runs whether or not a restart was requested, so the old hooks stop
            // working either way.
            Runtime.setRetired(true)
            PopupHook.retire()
            OcrFallbackHook.retire()
            CopyDirectBubbleHook.retire()
            RuleRepository.retire()
            MediaCaptureHook.unregister()
        }
        // Runs in every process that accepted the reload, not only the portal.
        Config.retireObservers()
        if (wms != null) {
            ScreenHoldHook.retire()
        }
        // Read back by onHotReloaded.
        param.savedInstanceState = arrayOf(wms, host, catcher, false, restartRequested)
        return true
    }

    override fun onHotReloaded(param: XposedModuleInterface.HotReloadedParam) {
        val saved = param.savedInstanceState
        val savedArray = saved as? Array<Any?>
        // A non-array saved state is taken as the window manager itself, but only in
        // system_server; elsewhere it is ignored.
        val prevWms = if (savedArray != null) {
            savedArray.getOrNull(0)
        } else if (param.isSystemServer) {
            saved
        } else {
            null
        }
        val prevHost = savedArray?.getOrNull(1) as? ClassLoader
        val prevCatcher = savedArray?.getOrNull(2) as? ClassLoader
        // A null or non-Boolean entry counts as no restart.
        val requestRestart = savedArray?.getOrNull(4) == true

        ownFingerprints
        val installed = onMainThread {
            // An exception thrown here propagates directly when already on the main thread.
            // Otherwise it surfaces from outcome.get in onMainThread wrapped in an
            // ExecutionException.
            check(prevWms != null || prevHost != null || prevCatcher != null) {
                "missing reload target"
            }
            super.onHotReloaded(param)
            prevWms?.let { wms ->
                ScreenHoldHook.install(
                    this,
                    requireNotNull(wms.javaClass.classLoader),
                    wms,
                )
                // Confirms that install registered the same window manager object that was saved
                // before the reload.
                check(
                    ScreenHoldHook.currentWindowManager() === wms,
                ) {
                    "system pointer observer was not restored"
                }
            }
            // reloading=true makes a missing application or any failed hook throw instead of only
            // logging.
            prevHost?.let { installPackage(Config.HOST, it, true) }
            prevCatcher?.let {
                installPackage(Config.CATCHER, it, true)
                CatcherHook.refreshInjectedPages(it)
            }
            if (prevHost != null) {
                Runtime.app?.let { InvokeHook.restoreAfterReload(it) }
            }
            log(
                Log.INFO,
                TAG,
                "hot reloaded ${param.processName}, removed ${param.oldHookHandles.size} old hooks",
            )
            // The portal could not be reloaded in place: restart it on the new code.
            if (prevHost != null && requestRestart) {
                // Runs only after the new hooks are installed, so the restarted portal loads the
                // new module code.
                restartPortal()
            }
        }
        if (!installed) {
            throw IllegalStateException("main thread unavailable for hot reload")
        }
    }

    // Kills the portal process after a short delay so it starts again on the new code.
    private fun restartPortal() {
        Log.i(TAG, "restarting the portal process to load the new module code")
        // Posted to the main looper; any failure to kill the process is swallowed by runCatching.
        Handler(Looper.getMainLooper()).postDelayed({
            runCatching { Process.killProcess(Process.myPid()) }
        }, 500L)
    }

    // Runs the action on the main thread. When it has to be posted, waits up to
    // two seconds for it to start and returns false if it never started.
    private fun onMainThread(action: () -> Unit): Boolean {
        val handler = Handler(Looper.getMainLooper())
        // Already on the main thread: the action runs inline and its exceptions propagate.
        if (Looper.myLooper() == handler.looper) {
            action()
            return true
        }
        val done = CountDownLatch(1)
        val executed = AtomicBoolean()
        val outcome = FutureTask { action() }
        // The posted task and a timed-out waiter race on executed, and only the one whose
        // compareAndSet wins decides the outcome.
        val posted = handler.post {
            // The waiter gave up first, so the late task does nothing.
            if (!executed.compareAndSet(false, true)) return@post
            // The latch signals that the action has started, not that it has finished.
            done.countDown()
            outcome.run()
        }
        // post returns false when the main looper is exiting.
        if (!posted) return false
        val completed = done.await(2, TimeUnit.SECONDS)
        // After the timeout, if the task already claimed the flag, the waiter falls through and
        // waits for the task in get instead of returning false.
        if (!completed && executed.compareAndSet(false, true)) return false
        // Blocks until the action finishes and rethrows its failure wrapped in an
        // ExecutionException.
        outcome.get()
        return true
    }

    private fun installScreenHold(loader: ClassLoader) {
        // A failure is logged rather than thrown, so system_server startup carries on without the
        // screen hold.
        try {
            ScreenHoldHook.install(this, loader)
        } catch (t: Throwable) {
            Log.e(TAG, "system screen hold unavailable", t)
        }
    }


    override fun onPackageLoaded(param: XposedModuleInterface.PackageLoadedParam) {
        // Runs before onPackageReady, using the default ClassLoader, to bind the logger and media
        // capture as early as possible.
        if (param.packageName != Config.HOST) return
        Runtime.setApi(this)
        Runtime.app = Runtime.currentApplication()
        Runtime.app?.let {
            L.bind(it)
            MediaCaptureHook.register(it)
        }
        try {
            DevModeHook.install(this, param.defaultClassLoader)
        } catch (t: Throwable) {
            Log.e(TAG, "early hook failed", t)
        }
    }

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        if (param.packageName != Config.HOST &&
            param.packageName != Config.CATCHER
        ) return
        installPackage(param.packageName, param.classLoader)
    }

    // Installs every hook for the package and remembers its ClassLoader.
    private fun installPackage(
        packageName: String,
        cl: ClassLoader,
        reloading: Boolean = false,
    ) {
        Runtime.setApi(this)
        // Keeps the previously stored application when none is currently available.
        Runtime.app = Runtime.currentApplication() ?: Runtime.app
        if (packageName == Config.HOST) {
            // A reload cannot re-register media capture without the application, so it fails
            // outright.
            if (reloading && Runtime.app == null) error("portal application is unavailable")
            Runtime.app?.let { MediaCaptureHook.register(it, reloading) }
        }
        Runtime.app?.let { L.bind(it) }
        if (packageName == Config.HOST) {
            Runtime.app?.let(Config::syncNativeHold)
        }
        val installers =
            if (packageName == Config.CATCHER) {
                // The catcher gets only CatcherHook; every other package gets the portal
                // installers below, run in list order.
                listOf("Catcher" to CatcherHook::install)
            } else {
                listOf(
                    "Presentation" to PresentationHook::install,
                    "Invoke" to InvokeHook::install,
                    "Blacklist" to BlacklistHook::install,
                    "ServiceGuard" to ServiceGuardHook::install,
                    "Cta" to CtaHook::install,
                    "Analytics" to AnalyticsHook::install,
                    "Share" to ShareHook::install,
                    "Settings" to SettingsHook::install,
                    "DevMode" to DevModeHook::install,
                    "OcrFallback" to OcrFallbackHook::install,
                    "ScreenHold" to ScreenHoldReceiver::install,
                    "Popup" to PopupHook::install,
                    "ViewGif" to ViewGifCapture::install,
                    "NerReplay" to NerReplayHook::install,
                    "BubbleIcon" to BubbleIcon::install,
                    "CopyDirectBubble" to CopyDirectBubbleHook::install,
                )
            }
        var failure: Throwable? = null
        for ((name, install) in installers) {
            try {
                install(this, cl)
            } catch (t: Throwable) {
                // One failing hook must not stop the independent ones.
                Log.e(TAG, "hook $name failed", t)
                // Only the first failure is kept for the exception thrown during a reload; later
                // ones are only logged.
                if (failure == null) failure = t
            }
        }
        // The loader is recorded even when hooks failed, so a later hot reload still treats this
        // package as a target.
        if (packageName == Config.HOST) {
            hostLoader = cl
        } else {
            catcherLoader = cl
        }
        Log.i(TAG, "hooks dispatched for $packageName")
        // During a reload the first hook failure fails the whole install.
        if (reloading && failure != null) {
            throw IllegalStateException("hook installation failed for $packageName", failure)
        }
    }

    private companion object {
        const val TAG = "PrirafenEnhance"
    }
}
