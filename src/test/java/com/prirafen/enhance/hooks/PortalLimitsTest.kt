/*
 * Checks the portal limits the module can lift: the app blacklist, the CTA and privacy pages,
 * analytics, and the page and valid-area presentation checks. Each is turned on and then off, and
 * the portal's answers must differ only when on. A second test checks that developer mode reads as
 * on and that its stored value stays 1 through writes. The five hooks' install flags are cleared
 * before loading, so each test instance installs them again.
 */
package com.prirafen.enhance.hooks

import android.app.Application
import android.graphics.Point
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.miui.contentextension.analy.Analy
import com.miui.contentextension.data.common.ContentExtensionConfig
import com.miui.contentextension.setting.whitelist.utils.BlacklistUtils
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil
import com.miui.contentextension.utils.PrirafenSettingUtils
import com.miui.privacypolicy.PrivacyManager
import com.prirafen.enhance.config.Config
import example.Loader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PortalLimitsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val module = Loader.newModule().also {
        // The hooks install once per process, as on the phone; Robolectric keeps statics between tests.
        listOf(BlacklistHook, CtaHook, DevModeHook, AnalyticsHook, PresentationHook).forEach { hook ->
            hook.javaClass.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(hook, false)
        }
        Loader.loadPackage(it, Loader.PORTAL)
    }

    @After
    fun unhook() = module.hookHandles.forEach { it.unhook() }

    @Test
    fun eachLimitChangesThePortalsAnswerOnlyWhenOn() {
        // All five switches change together on each pass, on first and then off, against the same
        // installed hooks.
        for (on in listOf(true, false)) {
            listOf(Config.BLACKLIST_OFF, Config.CTA_BYPASS, Config.ANALYTICS_OFF, Config.PAGE_CONFIG, Config.VALID_AREA)
                .forEach { Config.set(app, it, on) }
            // When on, the blacklist is empty. When off, the portal's default list, holding
            // com.tencent.mm, comes back.
            assertEquals(if (on) emptyList() else listOf("com.tencent.mm"), BlacklistUtils.getBlacklistFromCloudOrAssets(app))
            BlacklistUtils.getBlacklistIfNeed(app)
            // Only with the limit off does the blacklist refresh write its global setting.
            assertEquals(!on, Settings.Global.getString(app.contentResolver, "prirafen_blacklist") != null)
            assertEquals(!on, CtaAndPrivacyUpdateUtil.shouldShowPrivacyPage(app))
            assertEquals(on, CtaAndPrivacyUpdateUtil.isCtaOpen(app))
            // The privacy update request returns an empty string when on, and 2 when off.
            assertEquals(if (on) "" else "2", PrivacyManager.requestPrivacyUpdate(app, Loader.PORTAL))
            // The log is cleared so analytics output from the earlier pass does not count.
            ShadowLog.clear()
            Analy.trackEvent(app, "pick")
            assertEquals(!on, ShadowLog.getLogsForTag("Analy").isNotEmpty())
            val shown = if (on) "normal" else "forbidden"
            // Both the page config and the presentation type answer normal when on, and forbidden
            // when off.
            assertEquals(shown, ContentExtensionConfig.getConfig(app, "com.example.notes", "MainActivity", Point(100, 300)))
            assertEquals(shown, ContentExtensionConfig.ActivityConfigInfo().getPresentationType(0, app, Point(100, 10)))
        }
    }

    @Test
    fun developerModeReadsOnAndKeepsIt() {
        val key = "key_dev_developer_mode_v1"
        // The setting reads true even with a default of false.
        assertTrue(PrirafenSettingUtils.getPrirafenSetting(app, key, false))
        PrirafenSettingUtils.putPrirafenSetting(app, key, true)
        PrirafenSettingUtils.putPrirafenSetting(app, key, false)
        // A write of true and then false still leaves 1 stored.
        assertEquals(1, Settings.System.getInt(app.contentResolver, key, 0))
    }
}
