/*
 * Robolectric tests of the module's custom rules pages, shown in DevModeActivity as Compose
 * content. Each test clears SettingsHook's once-only flag, seeds one rule and loads the module,
 * and afterwards settles and unhooks. Helpers open a page by its category extra, find every
 * Compose root under a view and measure it so list items exist. Another helper types into a field
 * by matching its current text. The tests cover saving and refusing edits, export and import
 * through the document picker, repository ordering against a local server, and deletion that asks
 * first.
 */
package com.prirafen.enhance.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.miui.contentextension.setting.activity.DevModeActivity
import com.prirafen.enhance.config.Config
import com.prirafen.enhance.copydirect.CustomRules
import com.prirafen.enhance.copydirect.RuleFormat
import com.prirafen.enhance.copydirect.RuleRepository
import com.prirafen.enhance.copydirect.useRules
import com.prirafen.enhance.hooks.SettingsHook
import example.Loader
import example.Screen
import io.github.libxposed.api.XposedModule
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.repo.RepoServer

@RunWith(RobolectricTestRunner::class)
class CustomRulesPageTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The template's $ is escaped so Kotlin keeps ${input} literally in the string.
     */
    private val rule = RuleFormat.Entry(name = "快递查询", trigger = "\\d{10,}", template = "https://example.com/?q=\${input}", switchTitle = "快递")
    private lateinit var module: XposedModule
    /**
     * The repository test serves its rule files from this folder.
     */
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun load() {
        SettingsHook::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(SettingsHook, false)
        // Every test starts with exactly this one rule saved.
        useRules(ctx, null, listOf(rule))
        module = Loader.newModule().also { Loader.loadPackage(it, Loader.PORTAL) }
    }

    // Compose's shared UI dispatcher stalls if Robolectric drops its queued work between tests.
    @After
    fun unhook() {
        Screen.settle()
        module.hookHandles.forEach { it.unhook() }
    }

    // 自定义规则 (or another copy-direct category), as the copy-direct page opens it.
    private fun open(category: String = "custom_rules"): ActivityController<DevModeActivity> = Robolectric.buildActivity(DevModeActivity::class.java,
        Intent(ctx, DevModeActivity::class.java).putExtra("action_bar_title", "复制直达").putExtra("prirafen_page", "copydirect").putExtra("prirafen_category", category),
    ).setup().also { Screen.settle() }

    /**
     * The latest Robolectric dialog is returned as android.app.AlertDialog.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * This walks the whole view tree depth first and collects every view that is a Compose test
     * root, including nested ones.
     */
    private fun roots(v: View): List<RootForTest> =
        listOfNotNull(v as? RootForTest) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())

    // Robolectric never draws, and Compose measures newly shown content (the lazy list's items) while drawing.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun texts(root: View): List<String> = Screen.texts(root.also { roots(it).forEach(RootForTest::measureAndLayoutForTest) })

    // Types into the field now showing `old`, as a person replacing its text would.
    private fun type(root: View, old: String, new: String) {
        // This searches the unmerged semantics nodes of every root. first() throws when no field
        // shows old, and SetText replaces the whole text.
        roots(root).flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
            .first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == old }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(new))
        Screen.settle()
    }

    @Test
    fun editorSavesAValidRuleAndRefusesAnInvalidOne() {
        val root = open().get().window.decorView
        assertTrue("快递查询" in texts(root))
        assertTrue(Screen.click(root, "编辑"))
        Screen.settle()
        val form = dialog()
        type(form.window!!.decorView, "快递查询", "快递单号")
        Screen.click(form.window!!.decorView, "保存")
        Screen.settle()
        // Only the name changed, and the saved list still holds one rule.
        assertEquals(listOf(rule.copy(name = "快递单号")), CustomRules.read(ctx))
        assertFalse(form.isShowing)
        assertTrue("快递单号" in texts(root))

        Screen.click(root, "编辑")
        Screen.settle()
        val again = dialog()
        // "(" does not compile as a regular expression, so saving is refused with a toast. The
        // stored rule stays as before and the form stays open.
        type(again.window!!.decorView, "\\d{10,}", "(")
        Screen.click(again.window!!.decorView, "保存")
        Screen.settle()
        assertEquals("正则表达式无效", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(rule.copy(name = "快递单号")), CustomRules.read(ctx))
        assertTrue(again.isShowing)
    }

    @Test
    fun exportAndImportGoThroughThePicker() {
        val activity = open().get()
        val root = activity.window.decorView
        val resolver = shadowOf(ctx.contentResolver)
        // Each call opens the ⋮ menu, picks an item, checks the picker's request code and then
        // returns the given result and uri to the activity.
        fun pick(item: String, code: Int, uri: Uri, result: Int = Activity.RESULT_OK) {
            Screen.click(root, "⋮")
            Screen.settle()
            Screen.click(root, item)
            Screen.settle()
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(code, started.requestCode)
            shadowOf(activity).receiveResult(started.intent, result, Intent().setData(uri))
            Screen.settle()
        }
        val exported = ByteArrayOutputStream()
        // Whatever the page writes to this uri is captured in exported.
        resolver.registerOutputStream(Uri.parse("content://docs/out.json"), exported)
        pick("导出", 21570, Uri.parse("content://docs/out.json"))
        assertEquals(listOf(rule), RuleFormat.decode(exported.toString()))

        // Removing the rule first makes a later import visible in the stored list.
        CustomRules.remove(ctx, rule.id)
        // A bare "{}" is refused with a toast and adds nothing.
        resolver.registerInputStream(Uri.parse("content://docs/bad.json"), "{}".byteInputStream())
        pick("导入", 21569, Uri.parse("content://docs/bad.json"))
        assertEquals("不是支持的自定义规则 JSON", ShadowToast.getTextOfLatestToast())
        resolver.registerInputStream(Uri.parse("content://docs/in.json"), exported.toByteArray().inputStream())
        // A cancelled pick imports nothing, even from the valid file.
        pick("导入", 21569, Uri.parse("content://docs/in.json"), Activity.RESULT_CANCELED)
        assertEquals(emptyList<RuleFormat.Entry>(), CustomRules.read(ctx))
        pick("导入", 21569, Uri.parse("content://docs/in.json"))
        assertEquals(listOf(rule), CustomRules.read(ctx))
        assertTrue("快递查询" in texts(root))
    }

    @Test
    fun repositoryEntriesKeepTheirPlaceAsTheyArrive() = RepoServer(folder.root).use { server ->
        Config.putGlobalString(ctx, Config.RULE_MIRROR_ENABLED, "true")
        // Rules are fetched from the local server only once the mirror is enabled and pointed at
        // its address.
        Config.putGlobalString(ctx, Config.RULE_MIRROR_URL, server.address)
        // Entry i goes to i.json as a one-entry list, so a later serve overwrites the same files.
        fun serve(vararg entries: RuleFormat.Entry) = entries.forEachIndexed { i, e -> File(folder.root, "$i.json").writeText(RuleFormat.encode(listOf(e))) }
        // The repository page, once each entry of this version has arrived: the rule names in their order.
        fun shown(version: Int): List<String> {
            val root = open("prirafen_rule_repo").get().window.decorView
            // This waits up to 30 s until two rows show this version, which means both entries
            // have arrived.
            Screen.settleUntil(30_000) { texts(root).count { it == "版本: $version" } == 2 }
            // Both rule names end in 查询, so this keeps just their order.
            return texts(root).filter { it.endsWith("查询") }
        }
        serve(rule, rule.copy(id = UUID.randomUUID().toString(), name = "外卖查询"))
        shown(rule.version)
        // Reopened with the cache listed first, while the repository now sends newer copies the other way round.
        val cached = RuleRepository.cached(ctx)
        // Copies at version 9 are served in reverse order, and the page must still list them in
        // the cached order.
        serve(cached[1].copy(version = 9), cached[0].copy(version = 9))
        assertEquals(cached.map { it.name }, shown(9))
    }

    @Test
    fun deleteAsksFirst() {
        val root = open().get().window.decorView
        Screen.click(root, "删除")
        Screen.settle()
        // Declining the confirmation keeps the rule.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Screen.settle()
        assertEquals(listOf(rule), CustomRules.read(ctx))

        Screen.click(root, "删除")
        Screen.settle()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screen.settle()
        assertEquals(emptyList<RuleFormat.Entry>(), CustomRules.read(ctx))
        // Once the last rule is gone, the page shows the empty-list hint.
        assertTrue("暂无自定义规则，可从右上角菜单添加或导入" in texts(root))
    }
}
