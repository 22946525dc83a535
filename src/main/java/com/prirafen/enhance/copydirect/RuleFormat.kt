/*
 * Reads, validates and writes custom jump rules stored as one JSON object with a format tag,
 * schema version 1 and a rules array. Text is first read under a byte cap by readText, then decode
 * (lenient) or decodeRepository (strict, exactly one rule) turns it into Entry values that each
 * pass validate, which trims fields and checks ranges, package, regexes and template scheme. The
 * repository path also rejects coerced field types and checks template placeholders. validateWrite
 * applies those same placeholder checks to a single edited entry, and encode writes entries back
 * in the shape decode reads.
 */
package com.prirafen.enhance.copydirect

import android.util.JsonReader
import android.util.JsonToken
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.StringReader
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 自定义跳转规则 JSON 格式（format 为 prirafen-custom-rules，schemaVersion 为 1），用于批量导入/导出与单条仓库文件。
 *
 * 字段说明：
 * - id：UUID
 * - name：规则名称（必填，最多 80 字）
 * - package：应用包名（可留空）
 * - trigger：Java 正则（必填）
 * - extract：Java 正则，其捕获组可在模板中以占位符引用
 * - template：跳转模板，可含 ${input}、${match} 等占位符；${browser:search} 表示浏览器搜索
 * - enabled：是否启用
 * - pageId / pageTitle：所属设置页面标题
 * - switchTitle：该规则在设置页中的开关标题
 */
object RuleFormat {
    /**
     * 262144 bytes, compared against raw bytes in readText and UTF-8 byte length in decode, not
     * against characters.
     */
    const val LIMIT = 256 * 1024
    const val BROWSER_SEARCH = "\${browser:search}"
    const val PAGE = "custom_rules"
    /**
     * Group 1 is the text between ${ and the first }, e.g. "${url:input}" yields "url:input".
     */
    val placeholder = Regex("\\$\\{([^}]+)\\}")

    /**
     * Each Entry built without an id gets a fresh random UUID, so two default entries never share
     * an id.
     */
    data class Entry(
        val id: String = UUID.randomUUID().toString(),
        val name: String = "",
        val pkg: String = "",
        val trigger: String = "",
        val extract: String = "",
        val template: String = "",
        val enabled: Boolean = true,
        /** 所属设置页面标题 */
        val pageId: String = "",
        /** 在设置页中的开关标题 */
        val switchTitle: String = "",
        val author: String = "",
        val version: Int = 0,
        val versionName: String = "",
        val desc: String = "",
    )

    /** 读取 JSON 文本，超过 LIMIT 时拒绝。 */
    fun readText(input: InputStream): String {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The size is checked before writing, so a stream of exactly LIMIT bytes is accepted
            // and one more byte is rejected.
            if (out.size() + read > LIMIT) throw IllegalArgumentException("JSON 超过 256 KB")
            out.write(buffer, 0, read)
        }
        return out.toString("UTF-8")
    }

    /**
     * 候选版本不高于已安装规则时返回已安装规则，否则返回候选规则。
     */
    fun newer(existing: Entry?, candidate: Entry): Entry = if (existing == null || candidate.version > existing.version) candidate else existing

    fun encode(entries: List<Entry>): String {
        val root = JSONObject().put("format", "prirafen-custom-rules").put("schemaVersion", 1)
        val arr = entries.map {
            // pageId is written under "pageId" and desc under "description"; decode reads
            // pageTitle and description first, so both still round-trip.
            JSONObject().put("id", it.id).put("name", it.name).put("package", it.pkg)
                .put("trigger", it.trigger).put("extract", it.extract).put("template", it.template)
                .put("enabled", it.enabled).put("pageId", it.pageId).put("switchTitle", it.switchTitle)
                .put("author", it.author).put("version", it.version).put("versionName", it.versionName)
                .put("description", it.desc)
        }
        // toString(2) pretty-prints with a two-space indent.
        return root.put("rules", JSONArray(arr)).toString(2)
    }

    /**
     * Public lenient entry point: numbers and strings are coerced by optInt/optString, and
     * placeholders are not checked.
     */
    fun decode(text: String): List<Entry> = decode(text, repositoryMode = false)

    /** 仓库文件：必须是单个完整 JSON 文档，字段类型严格校验，且恰好包含一条规则。 */
    fun decodeRepository(text: String): Entry {
        if (text.toByteArray(Charsets.UTF_8).size > LIMIT) throw IllegalArgumentException("JSON 超过 256 KB")
        // skipValue consumes exactly one top-level value, and END_DOCUMENT then proves nothing
        // else follows, before the full decode runs on the same text.
        val reader = JsonReader(StringReader(text.trim().removePrefix("\uFEFF")))
        reader.use {
            it.skipValue()
            if (it.peek() != JsonToken.END_DOCUMENT) throw IllegalArgumentException("JSON 结尾有多余内容")
        }
        // singleOrNull yields null for zero or several rules, so both cases get the same error.
        return decode(text, repositoryMode = true).singleOrNull()
            ?: throw IllegalArgumentException("每个仓库文件必须恰好包含一条规则")
    }

    private fun decode(text: String, repositoryMode: Boolean): List<Entry> {
        if (text.toByteArray(Charsets.UTF_8).size > LIMIT) throw IllegalArgumentException("JSON 超过 256 KB")
        val root = JSONObject(text.trim().removePrefix("\uFEFF"))
        if (root.optString("format") != "prirafen-custom-rules" ||
            if (repositoryMode) root.opt("schemaVersion") != 1 else root.optInt("schemaVersion") != 1
        ) {
            throw IllegalArgumentException("不是支持的自定义规则 JSON")
        }
        val arr = root.getJSONArray("rules")
        // The count cap is applied before any item is parsed.
        if (arr.length() > 200) throw IllegalArgumentException("规则数量超过 200 条")
        val entries = (0 until arr.length()).map { i ->
            val item = arr.getJSONObject(i)
            // Errors inside the try are re-thrown with a 1-based index, e.g. a bad third rule
            // reports "第 3 条"; getJSONObject on the line above sits outside this wrapping.
            try {
                // Types are checked before the Entry is built because getString and optString
                // would convert numbers or null to text.
                if (repositoryMode) validateRepositoryTypes(item)
                validate(Entry(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    pkg = item.optString("package"),
                    trigger = item.getString("trigger"),
                    extract = item.optString("extract"),
                    template = item.optString("template"),
                    enabled = item.optBoolean("enabled", true),
                    pageId = item.optString("pageTitle").ifBlank { item.optString("pageId") },
                    switchTitle = item.optString("switchTitle"),
                    author = item.optString("author"),
                    version = if (repositoryMode) repositoryVersion(item) else item.optInt("version", 0),
                    versionName = item.optString("versionName"),
                    desc = item.optString("description").ifBlank { item.optString("desc") },
                )).also { if (repositoryMode) validatePlaceholders(it) }
            } catch (e: Exception) {
                throw IllegalArgumentException("第 ${i + 1} 条：${e.message}", e)
            }
        }
        // add returns false for a repeated id, so any duplicate shrinks the filtered list; ids are
        // compared after validate has forced canonical form, so case variants cannot slip past.
        val ids = HashSet<String>()
        val uniqueEntries = entries.filter { ids.add(it.id) }
        if (uniqueEntries.size != entries.size) throw IllegalArgumentException("规则 ID 重复")
        return entries
    }

    /** 仓库导入要求文本字段确为字符串、enabled 确为布尔值，拒绝 null 等会被宽容转换的类型。 */
    private fun validateRepositoryTypes(item: JSONObject) {
        // A key present with JSON null fails, because opt returns a non-String null marker.
        listOf("id", "name", "package", "trigger", "extract", "template", "pageId", "pageTitle", "switchTitle", "author", "versionName", "description", "desc")
            .forEach { require(!item.has(it) || item.opt(it) is String) { "$it 必须是字符串" } }
        require(!item.has("enabled") || item.opt("enabled") is Boolean) { "enabled 必须是布尔值" }
    }

    /** 仓库导入只接受 JSON 整数版本号；拒绝 1.0、字符串等会被 optInt 宽容转换的类型。 */
    private fun repositoryVersion(item: JSONObject): Int {
        // Missing means 0; 1.0 (Double), "2" (String) or values too large for Int are rejected;
        // negative integers pass here and fail in validate.
        if (!item.has("version")) return 0
        return (item.opt("version") as? Int) ?: throw IllegalArgumentException("版本号必须是非负整数")
    }

    /** 写入前除结构校验外，还要求开关标题非空并校验模板占位符。 */
    fun validateWrite(entry: Entry): Entry {
        // validate runs first so the switch title and placeholders are checked on trimmed values.
        val valid = validate(entry)
        require(valid.switchTitle.isNotEmpty()) { "请输入设置页开关标题" }
        validatePlaceholders(valid)
        return valid
    }

    private fun validatePlaceholders(entry: Entry) {
        if (entry.template == BROWSER_SEARCH) return
        // groupCount on a matcher over "" gives the capturing-group count, e.g. "(\\d+)-(\\w+)"
        // gives 2, allowing input, match, r1, r1_1, r1_2, p1 and p2.
        val groups = if (entry.extract.isBlank()) 0 else Regex(entry.extract).toPattern().matcher("").groupCount()
        val allowed = mutableSetOf("input", "match")
        if (groups > 0) allowed += "r1"
        for (i in 1..groups) {
            allowed += "r1_$i"; allowed += "p$i"
        }
        placeholder.findAll(entry.template).forEach { match ->
            val key = match.groupValues[1].let {
                when {
                    // A single raw: or url: prefix is stripped before the lookup, so ${url:p1} is
                    // checked as p1.
                    it.startsWith("raw:") -> it.removePrefix("raw:")
                    it.startsWith("url:") -> it.removePrefix("url:")
                    else -> it
                }
            }
            require(key in allowed) { "跳转模板包含无效占位符" }
        }
        // After removing well-formed placeholders, any leftover "${", such as an unclosed
        // "${input", is rejected.
        require(!placeholder.replace(entry.template, "").contains("\${")) { "跳转模板包含无效占位符" }
    }

    private fun validate(entry: Entry): Entry {
        // fromString throws on malformed text; requiring toString to match exactly also rejects
        // uppercase or non-canonical spellings.
        val canonicalId = runCatching { UUID.fromString(entry.id).toString() == entry.id }.getOrDefault(false)
        require(canonicalId) { "规则 ID 无效" }
        // trigger and extract are not trimmed, so their whitespace is kept in the regexes.
        val candidate = entry.copy(
            name = entry.name.trim(), pkg = entry.pkg.trim(), template = entry.template.trim(),
            pageId = entry.pageId.trim(), switchTitle = entry.switchTitle.trim(),
            author = entry.author.trim(), versionName = entry.versionName.trim(), desc = entry.desc.trim()
        )
        require(candidate.author.length <= 40) { "作者名最多 40 字" }
        require(candidate.version >= 0) { "版本号必须是非负整数" }
        require(candidate.desc.length <= 200) { "规则说明最多 200 字" }
        require(candidate.name.length in 1..80) { "请输入规则名称（最多 80 字）" }
        // At least two dot-separated segments are needed: "com.example" passes, "example" fails.
        require(candidate.pkg.isEmpty() || (candidate.pkg.length <= 200 && candidate.pkg.matches(Regex("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+")))) { "应用包名无效" }
        require(candidate.trigger.isNotBlank() && candidate.trigger.length <= 500 && candidate.extract.length <= 500) { "匹配正则为空或过长" }
        // Both regexes are compiled only to test them; any compile error becomes one generic
        // message.
        runCatching { Regex(candidate.trigger); if (candidate.extract.isNotBlank()) Regex(candidate.extract) }
            .onFailure { throw IllegalArgumentException("正则表达式无效") }
        // An empty page title is allowed; only the reserved names and control characters are
        // refused.
        require(candidate.pageId.length <= 80 && candidate.pageId != PAGE && candidate.pageId != "自定义规则" && candidate.pageId.none { it.isISOControl() }) { "设置页面名称无效，最多 80 字，不能使用保留名称「自定义规则」" }
        require(candidate.switchTitle.length <= 80) { "设置页开关标题最多 80 字" }
        // Without a colon the whole template becomes the scheme.
        val scheme = candidate.template.substringBefore(':').lowercase()
        require(candidate.template.length <= 2048 && when {
            candidate.template.isEmpty() -> candidate.pkg.isNotEmpty()
            candidate.template == BROWSER_SEARCH -> candidate.pkg.isEmpty() && candidate.extract.isBlank()
            candidate.template == "\${url:input}" -> true
            !candidate.template.replaceBefore(':', scheme).matches(Regex("[a-z][a-z0-9+.-]*://[^\\s]+")) -> false
            scheme in setOf("intent", "file", "content", "javascript", "data", "android-app") -> false
            scheme !in setOf("http", "https") -> candidate.pkg.isNotEmpty()
            else -> true
        }) { "请输入有效网址或应用链接；搜索模板必须留空包名与提取正则" }
        // The trimmed copy is returned, so callers store normalized values.
        return candidate
    }
}
