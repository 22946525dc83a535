/*
 * Stores user-defined rules as JSON in the app's files directory and keeps the decoded list in
 * memory after the first read. merge, setEnabled and remove each read the current list, change it
 * and pass it to save. save writes atomically and only then replaces the cache.
 */
package com.prirafen.enhance.copydirect

import android.content.Context
import android.content.Intent
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONObject

object CustomRules {
    /**
     * Stays null until the first successful read or save; after that, read returns it without
     * opening the file.
     */
    @Volatile private var cached: List<RuleFormat.Entry>? = null
    private fun file(ctx: Context) = AtomicFile(File(ctx.filesDir, "prirafen-custom-rules.json"))

    @Synchronized fun read(ctx: Context): List<RuleFormat.Entry> {
        cached?.let { return it }
        // A missing file means no rules; other read or decode errors propagate and leave the cache
        // unset.
        val entries = try { file(ctx).openRead().use { RuleFormat.decode(RuleFormat.readText(it)) } }
            catch (_: FileNotFoundException) { emptyList() }
        return entries.also { cached = it }
    }

    fun builtInPageKey(ctx: Context, row: RuleFormat.Entry) =
        CopyDirectCatalog.read(ctx).sections.find { it.opensPage && it.key == row.pageId }?.key.orEmpty()

    // Resolves a page given by key or title; a matching section must open a page.
    fun pageKey(sections: List<CopyDirectCatalog.Section>, row: RuleFormat.Entry) =
        sections.find { it.key == row.pageId || it.title == row.pageId }?.let {
            // A key or title match on a section that does not open a page throws; with no match,
            // pageId is kept as given.
            require(it.opensPage) { "${row.pageId} 不是三级页面" }; it.key
        } ?: row.pageId

    @Synchronized fun merge(ctx: Context, entries: List<RuleFormat.Entry>) {
        // Keyed by id, so an incoming entry replaces any stored one with the same id.
        val all = read(ctx).associateBy { it.id }.toMutableMap()
        val sections = CopyDirectCatalog.read(ctx).sections
        entries.forEach { all[it.id] = it.copy(pageId = pageKey(sections, it)) }
        save(ctx, all.values.toList())
    }

    @Synchronized fun setEnabled(ctx: Context, id: String, enabled: Boolean) {
        val all = read(ctx)
        require(all.any { it.id == id }) { "规则不存在" }
        save(ctx, all.map { if (it.id == id) it.copy(enabled = enabled) else it })
    }

    @Synchronized fun remove(ctx: Context, id: String) = save(ctx, read(ctx).filterNot { it.id == id })

    private fun save(ctx: Context, entries: List<RuleFormat.Entry>) {
        val bytes = RuleFormat.encode(entries).toByteArray()
        // Checked before writing, so a rejected list leaves the file and the cache unchanged.
        require(entries.size <= 200 && bytes.size <= RuleFormat.LIMIT) { "最多保存 200 条规则或 256 KB" }
        val f = file(ctx); val out = f.startWrite()
        // failWrite discards the partial write, so the previous file stays in place.
        try { out.write(bytes); f.finishWrite(out) } catch (e: Exception) { f.failWrite(out); throw e }
        cached = entries
    }
}

/**
 * A blank extract yields an empty extract array and parse false.
 */
fun RuleFormat.Entry.asRule(section: String) = CopyDirectCatalog.Rule(
    section, "", name, pkg, false,
    JSONObject().put("triggers", JSONArray(listOf(trigger)))
        .put("extract", JSONArray(if (extract.isBlank()) emptyList<String>() else listOf(extract)))
        .put("template", template).put("intent", false).put("parse", extract.isNotBlank()).put("action", Intent.ACTION_VIEW),
)
