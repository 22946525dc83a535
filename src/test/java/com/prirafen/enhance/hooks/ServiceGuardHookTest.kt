/*
 * Checks the portal guards the module can switch off. With the keyboard and task guards on, a
 * keyboard-shown broadcast leaves the flag down, a pick starts while the keyboard is up and a task
 * is running, and incoming content is kept; with them off, the portal's own answers return. A
 * keep-alive event does not mark the task finished. The pad desktop and flip tiny-screen checks
 * answer false when their switches are on.
 */
package com.prirafen.enhance.hooks

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.miui.contentextension.services.TextContentExtensionService
import com.miui.contentextension.utils.MiuiPadUtils
import com.prirafen.enhance.config.Config
import example.Loader
import miui.contentcatcher.sdk.ContentResult
import miuix.os.DeviceHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServiceGuardHookTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val module = Loader.newModule().also {
        // The hook installs once per process, as on the phone; Robolectric keeps statics between tests.
        ServiceGuardHook.javaClass.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(ServiceGuardHook, false)
        Loader.loadPackage(it, Loader.PORTAL)
    }

    @After
    fun unhook() = module.hookHandles.forEach { it.unhook() }

    @Test
    fun keyboardAndTaskGuardsLetThePickStart() {
        val service = Robolectric.buildService(TextContentExtensionService::class.java).create().get()
        for (on in listOf(true, false)) {
            Config.set(app, Config.KEYBOARD_GUARD, on)
            Config.set(app, Config.TASK_QUEUE, on)
            // The broadcast reports the keyboard as shown, but with the guard on the flag stays
            // false.
            TextContentExtensionService.KeyboardWatcherReceiver().onReceive(app, Intent().putExtra("show", true))
            assertEquals(!on, TextContentExtensionService.sKeyboardIsShowing)
            // The keyboard is up and a pick still runs.
            TextContentExtensionService.sKeyboardIsShowing = true
            TextContentExtensionService.sIsTaskFinished = false
            assertEquals(on, service.onStartPick())
            // Both flags are set again because the start call may change them.
            TextContentExtensionService.sKeyboardIsShowing = true
            TextContentExtensionService.sIsTaskFinished = false
            val result = ContentResult()
            service.`1`().onContentReceived(result)
            // Content is stored as the catcher result only with the guards on.
            assertEquals(on, TextContentExtensionService.mCatcherResult === result)
        }
        // A keep-alive event releases nothing.
        Config.set(app, Config.TASK_QUEUE, true)
        // A result with only an observe_control_event property of 258 leaves the task unfinished.
        service.`1`().onContentReceived(ContentResult().apply { addProperty("observe_control_event", "258") })
        assertFalse(TextContentExtensionService.sIsTaskFinished)
    }

    @Test
    fun padDesktopAndFlipScreenChecksAnswerFalseWhenOn() {
        // A 300 dp height with desk mode makes the portal's own checks answer true, so the
        // switches show their effect.
        RuntimeEnvironment.setQualifiers("+h300dp-desk")
        for (on in listOf(true, false)) {
            Config.set(app, Config.PC_MODE, on)
            Config.set(app, Config.FLIP_TINY, on)
            // Both checks answer false when their switches are on, and true when off.
            assertEquals(!on, MiuiPadUtils.isPcMode(app))
            assertEquals(!on, DeviceHelper.isTinyScreen(app))
        }
    }
}
