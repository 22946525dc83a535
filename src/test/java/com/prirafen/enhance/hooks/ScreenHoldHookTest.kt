/*
 * Boots the system server through the module's system loader and loads the portal, then holds a
 * finger on an app window. The tests check that a hold on an allowed app cancels the app's touch
 * stream and starts the portal's text pick at the touch point, and that a hold on a secure window,
 * on a blacklisted app, or with a finger that moves, starts nothing. Settings, the top task and
 * the service statics are set before loading, and the hold and CTA install flags are cleared.
 * Every server object comes from the system loader, so it is reached by reflection.
 */
package com.prirafen.enhance.hooks

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.InputDevice
import android.view.InputEvent
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import com.miui.contentextension.services.TextContentExtensionService
import com.prirafen.enhance.config.Config
import example.Loader
import io.github.libxposed.api.XposedModule
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenHoldHookTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val notes = ComponentName("com.example.notes", "com.example.notes.MainActivity")
    private lateinit var module: XposedModule
    private lateinit var wms: Any

    @Before
    fun boot() {
        // Hooks install once per process, as on the phone; Robolectric keeps statics between tests.
        listOf(ScreenHoldHook to "hooked", CtaHook to "installed").forEach { (hook, flag) ->
            hook.javaClass.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(hook, false)
        }
        // The two config keys are written as global strings, and the hold switch is set in system
        // settings.
        listOf(Config.SCREEN_HOLD, Config.SUPPRESS_APP_HOLD).forEach { Settings.Global.putString(app.contentResolver, it, "true") }
        Settings.System.putInt(app.contentResolver, ScreenHoldHook.K_ENABLED, 1)
        Config.set(app, Config.CTA_BYPASS, true)
        // The notes activity is registered and made the top task, so the hold has an app to
        // target.
        shadowOf(app.packageManager).addActivityIfNotPresent(notes)
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = notes }))
        TextContentExtensionService.sIsTaskFinished = true
        TextContentExtensionService.sKeyboardIsShowing = false
        // The system side loads before the portal, and both hook sets go into the same module.
        module = Loader.newModule().also { Loader.loadSystem(it); Loader.loadPackage(it, Loader.PORTAL) }
        // SystemServer.start returns the window manager object that later holds call into.
        wms = Loader.systemLoader.loadClass("com.android.server.SystemServer")
            .getMethod("start", Context::class.java).invoke(null, app)!!
        // Idling runs the work the boot posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun unhook() = module.hookHandles.forEach { it.unhook() }

    // Opens the app's window on top, holds a finger on it (moving it by dx) and waits past the hold time.
    private fun hold(target: ComponentName, secure: Boolean = false, dx: Float = 0f): Any {
        // Adds the target's window with uid 10123, and secure marks it as a secure window.
        val window = wms.javaClass.getMethod("addWindow", ComponentName::class.java, Int::class.java, Boolean::class.java)
            .invoke(wms, target, 10123, secure)
        val input = wms.javaClass.getField("mInputManager").get(wms)
        val inject = input.javaClass.getMethod("injectInputEvent", InputEvent::class.java, Int::class.java)
        val down = SystemClock.uptimeMillis()
        // Down at x 120, then a move by dx, both with the same down time, at y 300.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dx).forEach { (action, x) ->
            inject(input, MotionEvent.obtain(down, down, action, 120f + x, 300f, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN }, 0)
        }
        // 400 ms of fake time passes, beyond the hold time, while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        return window
    }

    @Test
    fun holdOnAppWindowStartsThePortalsTextPick() {
        val window = hold(notes)
        // "屏蔽手势": the app's own touch stream was cancelled when the hold fired.
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL), window.javaClass.getField("mInputActions").get(window))
        val request = shadowOf(app).nextStartedService
        assertEquals(ScreenHoldHook.ACTION, request.action)
        // The started intent is fed to the service, which records a text pick.
        Robolectric.buildService(TextContentExtensionService::class.java, request).create().startCommand(0, 1)
        val pick = TextContentExtensionService.mCatcherResult!!.getParams("text_pick")!!["pick_mode"] as android.os.Bundle
        // The touch point equals the down position.
        assertEquals(listOf(PointF(120f, 300f)), pick.getParcelableArray("touch_points")!!.toList())
        assertEquals(true, TextContentExtensionService.sIsTextMode)
    }

    @Test
    fun refusedHoldsStartNothing() {
        // The blacklist global setting holds JSON that names the banned app.
        Settings.Global.putString(app.contentResolver, "prirafen_blacklist", """{"prirafen_blacklist":["com.example.banned"]}""")
        val banned = ComponentName("com.example.banned", "com.example.banned.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(banned)
        // Three refused holds: a secure window, a blacklisted app, and a finger that moves 40 px.
        hold(notes, secure = true)
        hold(banned)
        hold(notes, dx = 40f)
        assertNull(shadowOf(app).nextStartedService)
    }
}
