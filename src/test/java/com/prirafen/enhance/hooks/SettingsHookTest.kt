/*
 * Robolectric tests that load the module into the portal process, open its settings activities and
 * check the rows the hook adds. They check that switches and hold times are written to the
 * Settings tables and that a dragged row keeps its new place. Before each test, load clears
 * SettingsHook's once-only flag, sets the rules and loads the module. After each test, every hook
 * handle is undone. The helpers row and tap find a preference row by its title. They scroll the
 * list there and idle the main looper so the row's view exists before it is clicked.
 */
package com.prirafen.enhance.hooks

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.DragEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceGroupAdapter
import androidx.test.core.app.ApplicationProvider
import com.miui.contentextension.setting.activity.DevModeActivity
import com.miui.contentextension.setting.activity.MainSettingsActivity
import com.prirafen.enhance.config.Config
import com.prirafen.enhance.copydirect.RuleFormat
import com.prirafen.enhance.copydirect.useRules
import example.Loader
import example.Screen
import io.github.libxposed.api.XposedModule
import miuix.preference.PreferenceFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsHookTest {
    /**
     * The asserts read back, through this resolver, the Global, System and Secure values the pages
     * write.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val resolver = ctx.contentResolver
    private lateinit var module: XposedModule

    @Before
    fun load() {
        // The hook installs once per process, as on the phone; Robolectric keeps statics between tests.
        SettingsHook::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(SettingsHook, false)
        // The second test calls this again with one custom entry before it opens any page.
        useRules(ctx, null)
        module = Loader.newModule().also { Loader.loadPackage(it, Loader.PORTAL) }
    }

    @After
    fun unhook() = module.hookHandles.forEach { it.unhook() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup runs create, start and resume, so the returned activity already shows its fragment.
     */
    private inline fun <reified A : Activity> open(intent: Intent? = null): A = Robolectric.buildActivity(A::class.java, intent).setup().get()

    /**
     * single() throws unless the activity holds exactly one fragment.
     */
    private val Activity.page get() = (this as FragmentActivity).supportFragmentManager.fragments.single() as PreferenceFragment

    /**
     * first() throws when no row has the title. The holder for position i exists only after the
     * scroll has been laid out, which is why idle runs before the lookup.
     */
    private fun Activity.row(title: String): View = page.listView.let { list ->
        val adapter = list.adapter as PreferenceGroupAdapter
        val i = (0 until adapter.itemCount).first { adapter.getItem(it)!!.title == title }
        list.scrollToPosition(i)
        idle()
        list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    // Taps the row and returns the screen it started, if any.
    private fun Activity.tap(title: String): Intent? {
        row(title).performClick()
        idle()
        // This is null when the click only toggled a switch or opened a dialog, and the started
        // intent is consumed once read.
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun modulePageListsSwitchesAndWritesThem() {
        // The intent from tapping 模块设置 on the main page is the one that opens the module page.
        val page = open<DevModeActivity>(open<MainSettingsActivity>().tap("模块设置"))
        assertEquals("模块设置", page.title)
        val rows = page.page.shownRows()
        Config.SWITCHES.forEach { assertTrue(rows.contains("${it.title} | ${it.summary} | ${if (it.default) "[开]" else "[关]"}")) }
        // These are the default hold times: 200 ms, and 100 ms added on top for a forced pick.
        assertTrue(rows.containsAll(listOf("普通抓取长按时间 | 设置按住多久后读取应用内容 | 200 ms", "强制抓取长按时间 | 在普通抓取长按时间上增加的等待时间 | +100 ms")))

        page.tap("强制抓取")
        // The switch is stored as the string "true" in Settings.Global, and Config.get reads it
        // back as a Boolean.
        assertEquals("true", Settings.Global.getString(resolver, Config.SCREEN_HOLD))
        assertTrue(Config.get(page, Config.SCREEN_HOLD))
        assertTrue(page.page.shownRows().contains("${Config.SWITCHES[0].title} | ${Config.SWITCHES[0].summary} | [开]"))

        page.tap("普通抓取长按时间")
        // Picking item 2 of the choice dialog sets 300 ms. The same number lands in three places:
        // the Global string, the row's summary and the System int.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(2)
        idle()
        assertEquals("300", Settings.Global.getString(resolver, Config.NATIVE_HOLD_DELAY))
        assertTrue(Screen.texts(page.row("普通抓取长按时间")).contains("300 ms"))
        assertEquals(300, Settings.System.getInt(resolver, "support_long_press_time_out"))
    }

    @Test
    fun copyDirectPagesWriteSecureSwitchesAndKeepTheDraggedOrder() {
        useRules(ctx, null, listOf(RuleFormat.Entry(name = "B 站短链", trigger = "b23\\.tv/\\w+", template = "https://b23.tv/", pageId = "视频链接", switchTitle = "B 站短链")))
        val main = open<MainSettingsActivity>()
        val top = open<DevModeActivity>(main.tap("复制直达"))
        assertEquals("复制直达", top.title)
        assertEquals(listOf("自定义规则", "购物链接", "视频链接", "快递单号 | 识别快递单号并在菜鸟中查询 | [开]",
            "地址导航 | 完整的地址在地图应用中搜索 | [开]", "高德地图 | [开]", "百度地图 | [开]"), top.page.shownRows())

        top.tap("快递单号")
        // This switch is on by default, so one tap stores 0 in Settings.Secure.
        assertEquals(0, Settings.Secure.getInt(resolver, "prirafen_cd_express"))

        val video = open<DevModeActivity>(top.tap("视频链接"))
        assertEquals("视频链接", video.title)
        assertEquals(listOf("视频链接 | B 站视频号、抖音分享链接直接在应用中打开 | [开]", "支持打开的应用", "哔哩哔哩 | [开]", "抖音 | [开]", "自定义规则", "B 站短链 | [开]"),
            video.page.shownRows())
        video.tap("抖音")
        assertEquals(0, Settings.Secure.getInt(resolver, "prirafen_cd_douyin"))
        video.tap("B 站短链")
        // A custom rule's row opens its editor instead of toggling.
        assertEquals("编辑规则", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // Robolectric has no drag surface, so the drag of 百度地图 (a long press, then a move) is handed to the
        // first row as the phone would: started, then dropped, carrying the row's own entry.
        val carried = (SettingsHook::class.java.getDeclaredField("secondaryBoundViews").apply { isAccessible = true }.get(null) as Map<*, *>)[top.row("百度地图")]
        val target = top.row("自定义规则")
        for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP)) {
            // dispatchDragEvent must accept both the start and the drop.
            assertTrue(target.dispatchDragEvent(DragEvent.obtain(action, 1f, 1f, 0f, 0f, 0, carried, null, null, null, null, false)))
        }
        top.finish()
        // The order survives a reopen: 百度地图 now comes before 自定义规则 and 购物链接.
        assertEquals(listOf("百度地图 | [开]", "自定义规则", "购物链接"), open<DevModeActivity>(main.tap("复制直达")).page.shownRows().take(3))
    }
}
