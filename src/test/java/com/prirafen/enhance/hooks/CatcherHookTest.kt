/*
 * Tests the module's hooks in the content catcher process. A page's interceptor is checked through
 * InterceptorProxy after PageInjector runs, and job states are read from ContentCatcherManager's
 * client configs. With CATCHER_JOBS on, text_pick and image_pick stay on even after the portal
 * turns them off, and a page without configuration also gets an Interceptor. A second test shows
 * that after a hot reload, a page opened earlier gets the Interceptor too. Every loaded module is
 * kept in modules so that all of their hooks are removed after each test.
 */
package com.prirafen.enhance.hooks

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.miui.contentcatcher.Interceptor
import com.miui.contentcatcher.PageInjector
import com.prirafen.enhance.config.Config
import example.Loader
import io.github.libxposed.api.XposedModule
import miui.contentcatcher.InterceptorProxy
import miui.contentcatcher.sdk.ContentCatcherManager
import miui.contentcatcher.sdk.Token
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatcherHookTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val modules = mutableListOf<XposedModule>()

    @After
    fun unhook() = modules.forEach { m -> m.hookHandles.forEach { it.unhook() } }

    private fun switch(on: Boolean) = Config.set(ctx, Config.CATCHER_JOBS, on)

    /**
     * Makes a proxy for a browser page with the given activity and runs the page injection on it,
     * as opening that page would.
     */
    private fun open(activity: String) =
        InterceptorProxy(Token("com.android.browser", activity, 0)).also { PageInjector.injectPage(it) }

    // What a page's touches reach and the jobs left after the catcher turns text_pick and image_pick off.
    private fun outcome(): List<Any?> {
        // The portal first turns both jobs off. The result lists the interceptor class on a
        // configured page, then on an unconfigured page, then each job's stored config under the
        // key "portal#job".
        val manager = ContentCatcherManager.getInstance()
        JOBS.forEach { manager.updateClientConfig(Loader.PORTAL, it, false) }
        return listOf(open(CONFIGURED).mInterceptor?.javaClass, open(UNCONFIGURED).mInterceptor?.javaClass) +
            JOBS.map { manager.mClientConfigs["${Loader.PORTAL}#$it"] }
    }

    @Test
    fun switchKeepsPickJobsOnAndListensOnUnconfiguredPages() {
        modules += Loader.newModule().also { Loader.loadPackage(it, Loader.CATCHER) }
        switch(false)
        // Switch off: the configured page still gets an Interceptor, the unconfigured one gets
        // none, and both jobs stay off as the portal set them.
        assertEquals(listOf(Interceptor::class.java, null, false, false), outcome())
        switch(true)
        // Switch on: both pages get an Interceptor and both jobs read true despite the portal's
        // update to false.
        assertEquals(listOf(Interceptor::class.java, Interceptor::class.java, true, true), outcome())
    }

    @Test
    fun reloadGivesOpenPagesTheListener() {
        val old = Loader.newModule().also { Loader.loadPackage(it, Loader.CATCHER); modules += it }
        switch(false)
        // This page is opened while the switch is off, so it has no interceptor until the reload.
        val page = open(UNCONFIGURED)
        switch(true)
        // No module package is installed here, so the fingerprints cannot match and the reload goes ahead.
        modules += Loader.hotReload(old, Loader.CATCHER)!!
        // The same page object that was opened before the reload now holds an Interceptor.
        assertTrue(page.mInterceptor is Interceptor)
    }

    private companion object {
        /**
         * The two job names that outcome turns off and then reads back.
         */
        val JOBS = listOf("text_pick", "image_pick")
        const val CONFIGURED = "com.android.browser.BrowserActivity"
        const val UNCONFIGURED = "com.android.browser.SettingsActivity"
    }
}
