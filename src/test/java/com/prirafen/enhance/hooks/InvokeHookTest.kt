/*
 * Robolectric tests that load the module into the portal and check what the keep-alive setting
 * changes in the portal's text extension service. With keep-alive on, the tests check that the
 * service stays running after a start command, that the text_pick and image_pick subscriptions
 * stay armed after the catcher is switched off, and the long-press mode, content logging, the
 * service start from the copy-direct path and the network switch it keeps on. With keep-alive off,
 * they check that the service stops itself and the subscriptions drop. Before each test the
 * install flag is cleared and the package reloaded; after it every hook the module registered is
 * removed.
 */
package com.prirafen.enhance.hooks

import android.app.Application
import android.content.ComponentName
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.miui.contentextension.services.TextContentExtensionService
import com.miui.contentextension.utils.ContentCatcherUtil
import com.prirafen.enhance.config.Config
import example.Loader
import miui.contentcatcher.sdk.ContentCatcherManager
import miui.contentcatcher.sdk.ContentResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InvokeHookTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val net = "content_catcher_network_enabled_content_extension"
    private val module = Loader.newModule()
    /**
     * Keys are the portal name, '#', then the subscription name. A missing key gives null, so the
     * list compares straight against booleans.
     */
    private val subscriptions
        get() = listOf("text_pick", "image_pick").map { ContentCatcherManager.getInstance().mClientConfigs["${Loader.PORTAL}#$it"] }

    @Before
    fun load() {
        // The hook installs once per process, as on the phone; Robolectric keeps statics between tests.
        InvokeHook.javaClass.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(InvokeHook, false)
        Loader.loadPackage(module, Loader.PORTAL)
        // The network switch starts at 1, so the later write of 0 shows what a read returns after
        // the user turns it off.
        Settings.System.putInt(app.contentResolver, net, 1)
    }

    @After
    fun unhook() = module.hookHandles.forEach { it.unhook() }

    @Test
    fun keepAliveRearmsSubscriptionsAndKeepsTheServiceRunning() {
        Config.set(app, Config.INVOKE_KEEPALIVE, true)
        // The config is set before the service is built, so the start command already sees the
        // chosen mode.
        val service = Robolectric.buildService(TextContentExtensionService::class.java).create().startCommand(0, 1).get()
        assertFalse(shadowOf(service).isStoppedBySelf)
        ContentCatcherUtil.switchCatcherConfig(app, false)
        // With keep-alive on, switching the catcher config off still leaves both subscriptions
        // true.
        assertEquals(listOf(true, true), subscriptions)
        Settings.System.putInt(app.contentResolver, "support_long_press_mode", 2)
        // The press mode written here reads back as 2, while the test without keep-alive reads 1.
        assertEquals(2, ContentCatcherUtil.getCatcherPressMode(app))
        service.`1`().onContentReceived(ContentResult())
        assertTrue(ShadowLog.getLogsForTag("PrirafenEnhance/Invoke").any { it.msg.startsWith("content arrived") })
        // The copy-direct entry point must start the text extension service again, which the next
        // started service shows.
        InvokeHook.beforeCopyDirectPage(app)
        assertEquals(ComponentName(app, TextContentExtensionService::class.java), shadowOf(app).nextStartedService.component)
        Settings.System.putInt(app.contentResolver, net, 0)
        // Even after 0 is written, the read still answers 1.
        assertEquals(1, ContentCatcherUtil.getIntForUser(app, net))
    }

    @Test
    fun withoutKeepAliveTheServiceStopsAndSubscriptionsDrop() {
        Config.set(app, Config.INVOKE_KEEPALIVE, false)
        val service = Robolectric.buildService(TextContentExtensionService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        ContentCatcherUtil.switchCatcherConfig(app, false)
        // Without keep-alive, the same switch-off drops both subscriptions.
        assertEquals(listOf(false, false), subscriptions)
        assertEquals(1, ContentCatcherUtil.getCatcherPressMode(app))
    }
}
