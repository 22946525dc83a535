/*
 * Tests the module's entry into its target processes: a first full load, an unchanged hot reload,
 * a changed one, and a changed one while a module page is open. Tests run in name order, so the
 * first one installs the module before the rest. Every loaded or reloaded module is kept in
 * modules so that the cleanup undoes all their hooks and unregisters MediaCaptureHook. Success is
 * read from the log lines tagged PrirafenEnhance.
 */
package com.prirafen.enhance.xposed

import android.os.Process
import com.prirafen.enhance.hooks.MediaCaptureHook
import com.prirafen.enhance.hooks.ScreenHoldHook
import example.Loader
import example.Screen
import io.github.libxposed.api.XposedModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess

// The first load runs first, as on the phone: system_server boots once, after the module loads.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ModuleEntryTest {
    /**
     * Hot-reloaded modules are added here as well, so the cleanup covers them too.
     */
    private val modules = mutableListOf<XposedModule>()

    @After
    fun unhook() {
        modules.forEach { m -> m.hookHandles.forEach { it.unhook() } }
        MediaCaptureHook.unregister()
    }

    private fun logs() = ShadowLog.getLogsForTag("PrirafenEnhance").map { it.msg }

    // The reload tests load code of their own, so the first test's hooks and state stay behind.
    private fun load(update: Boolean = false) = Loader.loadAll(update).also { modules += it }

    @Test
    fun loadInstallsEveryHookAndDeclinesAnUnchangedReload() {
        Loader.installModule()
        val module = load()
        // No "hook … failed" line may appear, and the message dumps the logs.
        assertFalse(logs().toString(), logs().any { it.startsWith("hook ") && it.endsWith(" failed") })
        // Both the portal and the content catcher must report that their hooks were dispatched.
        assertTrue(logs().toString(), logs().containsAll(listOf("hooks dispatched for com.miui.contentextension", "hooks dispatched for com.miui.contentcatcher")))
        assertNotNull(ScreenHoldHook.currentWindowManager())
        val hooks = module.hookHandles.size
        // Reloading an unchanged module returns null and leaves the hook count as it was.
        assertNull(Loader.hotReload(module, Loader.PORTAL))
        assertEquals(hooks, module.hookHandles.size)
    }

    @Test
    fun reloadOfChangedModuleReinstallsOnNewCode() {
        // Changing the portal property makes the next reload see different code.
        Loader.installModule { it.setProperty("portal", "updated") }
        val old = load(update = true)
        val fresh = Loader.hotReload(old, Loader.PORTAL)!!.also { modules += it }
        // The log line counts the removed hooks, which must equal the old module's handle count.
        assertTrue(logs().any { it.startsWith("hot reloaded com.miui.contentextension, removed ${old.hookHandles.size} old hooks") })
        assertTrue(fresh.hookHandles.isNotEmpty())
        // With no module page open, a reload does not kill the process.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun reloadWithSettingsPageOpenRestartsThePortal() {
        Loader.installModule { it.setProperty("portal", "updated") }
        val old = load(update = true)
        val settings = Loader.openSettings()
        Screen.click(settings.window.decorView, "模块设置")
        // Tapping 模块设置 starts a module page, which the reload then has to deal with.
        assertNotNull(Loader.openStarted(settings))
        Loader.hotReload(old, Loader.PORTAL)!!.also { modules += it }
        Screen.settle(600)
        // Once the queued work runs, the reload with a page open has killed the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
