/*
 * Checks the bundled copy-direct catalog as read with no rules overridden. It checks which
 * sections open a page of their own and which are plain switches, and which rules are marked
 * secondary. It also checks that each bundled rule turns a sample text into an intent for its app.
 * A copy of the first rule with only a trigger left is put ahead of the bundled rules. The
 * remaining rules still hit, so a malformed rule is skipped rather than failing the lookup. Each
 * test starts and ends from the bundled catalog through useRules, because the caches are
 * process-wide.
 */
package com.prirafen.enhance.copydirect

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CopyDirectCatalogTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Resets the process-wide caches after each test so that a catalog set here cannot leak into
     * another test.
     */
    @After
    fun reset() = useRules(ctx, null)

    @Test
    fun sectionsOpenPagesOrAreSwitchesAndSecondaryRulesGoOnTop() {
        useRules(ctx, null)
        val catalog = CopyDirectCatalog.read(ctx)
        // Each section appears as a title and opensPage pair in catalog order: the first two open
        // their own page and the last two are switches only.
        assertEquals(listOf("购物链接" to true, "视频链接" to true, "快递单号" to false, "地址导航" to false), catalog.sections.map { it.title to it.opensPage })
        assertEquals(listOf("高德地图", "百度地图"), catalog.rules.filter { it.onSecondary }.map { it.name })
    }

    @Test
    fun bundledRulesOpenTheirAppsAndAMalformedOneIsSkipped() {
        // Gives each target package an activity for ACTION_VIEW on the scheme its rule builds, so
        // the intents produced below have a handler on the device.
        mapOf("com.taobao.taobao" to "https", "com.jingdong.app.mall" to "https", "tv.danmaku.bili" to "bilibili", "com.ss.android.ugc.aweme" to "https",
            "com.cainiao.wireless" to "cainiao", "com.autonavi.minimap" to "androidamap", "com.baidu.BaiduMap" to "baidumap")
            .forEach { (pkg, scheme) -> installApp(ctx, pkg, Intent.ACTION_VIEW, scheme) }
        useRules(ctx, null)
        val bundled = CopyDirectCatalog.read(ctx)
        // The broken copy keeps only a "BV" trigger, so it matches the video id text below, yet
        // that text still yields just the one proper hit.
        val broken = bundled.rules.first().copy(payload = JSONObject("""{"triggers":["BV"]}"""))
        useRules(ctx, bundled.copy(rules = listOf(broken) + bundled.rules))
        // Turns each hit into "app name, package, data URI" so that a whole hit list can be
        // compared in one assert; searchText is passed as null here.
        fun open(text: String) = CopyDirectEngine.bubbleHits(ctx, text, searchText = null).map { "${it.appName} ${it.intent.`package`} ${it.intent.dataString}" }
        assertEquals(listOf("淘宝 com.taobao.taobao https://m.tb.cn/h.5abc"), open("【淘宝】https://m.tb.cn/h.5abc 宝贝"))
        // When called without searchText, the first hit's label is the link taken out of the text,
        // not the whole text.
        assertEquals("https://m.tb.cn/h.5abc", CopyDirectEngine.bubbleHits(ctx, "【淘宝】https://m.tb.cn/h.5abc 宝贝").first().label)
        assertEquals(listOf("京东 com.jingdong.app.mall https://item.jd.com/100012043978.html"), open("https://item.jd.com/100012043978.html"))
        assertEquals(listOf("哔哩哔哩 tv.danmaku.bili bilibili://video/BV1GJ411x7h7"), open("BV1GJ411x7h7"))
        val share = "复制打开抖音 https://v.douyin.com/iRNBho6/ 看看"
        assertEquals(listOf("抖音 com.ss.android.ugc.aweme https://v.douyin.com/iRNBho6/"), open(share))
        // For this share text the data is only the link, while the whole copied text travels as
        // EXTRA_TEXT.
        assertEquals(share, CopyDirectEngine.bubbleHits(ctx, share).first().intent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(listOf("菜鸟 com.cainiao.wireless cainiao://express/detail?mailNo=SF1234567890123"), open("快递：SF1234567890123"))
        val address = "北京市海淀区中关村大街27号"
        // An address matches both secondary rules, in the same order as above, and each puts the
        // URI-encoded address into its own query parameter.
        assertEquals(listOf("高德地图 com.autonavi.minimap androidamap://poi?sourceApplication=prirafen&keywords=${Uri.encode(address)}",
            "百度地图 com.baidu.BaiduMap baidumap://map/geocoder?src=prirafen&address=${Uri.encode(address)}"), open(address))
    }
}
