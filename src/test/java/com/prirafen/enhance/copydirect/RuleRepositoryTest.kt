/*
 * Tests RuleRepository against a RepoServer built over a temporary folder that serves as the rule
 * mirror. Before each test the mirror settings are pointed at that server and one valid rule file
 * is written. list() runs RuleRepository.list, waits up to 60 seconds on the future it returns,
 * then drains the main looper so that posted callbacks run before the results are read. The tests
 * cover listing and installing, keeping the cache after a failed fetch, per-file errors, and
 * refusing an address that is not HTTPS.
 */
package com.prirafen.enhance.copydirect

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.prirafen.enhance.config.Config
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.repo.RepoServer

@RunWith(RobolectricTestRunner::class)
class RuleRepositoryTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A valid entry with a version and an author; the same value is both served and expected back.
     */
    private val rule = RuleFormat.Entry(name = "快递查询", trigger = "\\d{10,}", template = "https://example.com/?q=\${input}", switchTitle = "快递", author = "me", version = 2)
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: RepoServer

    @Before
    fun start() {
        // Starts from the bundled catalog with empty caches, so no custom rules remain from an
        // earlier test.
        useRules(ctx, null)
        server = RepoServer(folder.root)
        mirror(server.address + "/")
        put("express.json", RuleFormat.encode(listOf(rule)))
    }

    @After
    fun stop() = server.close()

    private fun mirror(url: String) {
        // Both settings are stored as global strings; the mirror is used only once it is enabled.
        Config.putGlobalString(ctx, Config.RULE_MIRROR_ENABLED, "true")
        Config.putGlobalString(ctx, Config.RULE_MIRROR_URL, url)
    }

    private fun put(name: String, text: String) = File(folder.root, name).writeText(text)

    // What the page gets: the entries as they arrive, then the outcome (its failure message, or null).
    private fun list(): Pair<List<RuleFormat.Entry>, String?> {
        val seen = mutableListOf<RuleFormat.Entry>()
        // Starts as "unfinished", so a null after the call shows that the finish callback ran and
        // reported success.
        var failure: String? = "unfinished"
        RuleRepository.list(ctx, { seen += it }) { failure = it.exceptionOrNull()?.message }.get(60, TimeUnit.SECONDS)
        // Callbacks posted to the main looper run only when it is idled, so without this step seen
        // and failure would still be empty and unset.
        shadowOf(Looper.getMainLooper()).idle()
        return seen to failure
    }

    @Test
    fun listsAndInstallsARuleFromTheMirror() {
        // A file that is not a rule is skipped without any failure message.
        put("README.md", "not a rule")
        assertEquals(listOf(rule) to null, list())
        CustomRules.merge(ctx, listOf(rule))
        assertEquals(listOf(rule), CustomRules.read(ctx))
    }

    @Test
    fun failedFetchLeavesTheCachedList() {
        // The first call fills the cache. After the server closes, the second call delivers no
        // entries and a failure, while cached still returns the earlier rule.
        list()
        server.close()
        // A failure with cached entries is the "网络拉取失败，显示本地缓存" state.
        val (seen, failure) = list()
        assertEquals(emptyList<RuleFormat.Entry>(), seen)
        assertNotNull(failure)
        assertEquals(listOf(rule), RuleRepository.cached(ctx))
    }

    @Test
    fun badFilesAreSkippedAndBadAddressesRefused() {
        // 262 145 spaces is one byte over 256 KB (262 144), so this file is refused for its size;
        // the message is prefixed with its file name and the valid rule is still listed.
        put("f-big.json", " ".repeat(262_145))
        put("g-two.json", RuleFormat.encode(listOf(rule.copy(id = "123e4567-e89b-12d3-a456-426614174000"), rule.copy(id = "123e4567-e89b-12d3-a456-426614174001"))))
        assertEquals(listOf(rule) to "f-big.json: JSON 超过 256 KB", list())
        File(folder.root, "f-big.json").delete()
        // With the oversized file deleted, the reported failure is now the two-rule file.
        assertEquals(listOf(rule) to "g-two.json: 每个仓库文件必须恰好包含一条规则", list())
        // An http address is refused with no entries at all.
        mirror(server.address.replace("https", "http"))
        assertEquals(emptyList<RuleFormat.Entry>() to "请输入有效的 HTTPS 镜像站地址", list())
    }
}
