/*
 * Checks how custom rules are written to and read from JSON, and the exact message each refused
 * input gives. The rule and doc helpers build documents from raw JSON text, so a test can change
 * one field's value, or its type, without touching the rest. decode is the lenient reader.
 * decodeRepository refuses wrong types, any count other than one rule, and trailing text.
 * validateWrite checks one entry's fields and returns it with the name trimmed.
 */
package com.prirafen.enhance.copydirect

import java.io.ByteArrayInputStream
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuleFormatTest {
    /**
     * A lowercase UUID that counts as a valid id; its uppercase form is refused below.
     */
    private val id = "123e4567-e89b-12d3-a456-426614174000"
    /**
     * A minimal entry that passes validateWrite; each case below changes a single field of it.
     */
    private val ok = RuleFormat.Entry(id = id, name = "n", trigger = "t", template = "https://a.com", switchTitle = "s")
    private val badUrl = "请输入有效网址或应用链接；搜索模板必须留空包名与提取正则"
    private val badPlaceholder = "跳转模板包含无效占位符"

    /**
     * Expects the block to throw any Exception and returns that exception's message for
     * comparison.
     */
    private fun err(block: () -> Any): String? = assertThrows(Exception::class.java) { block() }.message

    // Values are raw JSON so that types (1.0, null, "1") reach the parser as written.
    private fun rule(vararg kv: Pair<String, String>) =
        (mapOf("id" to "\"$id\"", "name" to "\"n\"", "trigger" to "\"t\"", "template" to "\"https://a.com\"") + kv)
            .entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }

    /**
     * Wraps raw rule texts in the format header. The schema version is inserted as raw text, so a
     * test can turn it into a string or a different number.
     */
    private fun doc(vararg rules: String, version: String = "1") =
        """{"format":"prirafen-custom-rules","schemaVersion":$version,"rules":[${rules.joinToString(",")}]}"""

    @Test
    fun encodeDecodeRoundTripAndLegacyKeys() {
        // Every constructor field is set, passed by position, so the round trip covers each of
        // them.
        val e = RuleFormat.Entry(id, "名", "com.example", " a ", "(\\d+)", "myapp://x/\${r1}", false, "页", "开关", "me", 3, "1.0", "说明")
        assertEquals(listOf(e), RuleFormat.decode(RuleFormat.encode(listOf(e))))
        // A leading byte-order mark is accepted. When both pageId and pageTitle are given,
        // pageTitle ("新") becomes pageId. desc is read, and a missing enabled defaults to true.
        val legacy = RuleFormat.decode("\uFEFF" + doc(rule("pageId" to "\"旧\"", "pageTitle" to "\"新\"", "desc" to "\"说明\""))).single()
        assertEquals(listOf("新", "说明", true), listOf(legacy.pageId, legacy.desc, legacy.enabled))
    }

    @Test
    fun decodeRejectsBadDocuments() {
        assertEquals("不是支持的自定义规则 JSON", err { RuleFormat.decode(doc(rule()).replace("prirafen-custom-rules", "x")) })
        assertEquals("不是支持的自定义规则 JSON", err { RuleFormat.decode(doc(rule(), version = "2")) })
        // 200 rules with distinct ids is the most a document may hold; adding one more rule gives
        // the count error.
        val many = List(200) { rule("id" to "\"${UUID.randomUUID()}\"") }
        assertEquals(200, RuleFormat.decode(doc(*many.toTypedArray())).size)
        assertEquals("规则数量超过 200 条", err { RuleFormat.decode(doc(*(many + rule()).toTypedArray())) })
        // Two calls of rule() share the same id, which gives the duplicate error.
        assertEquals("规则 ID 重复", err { RuleFormat.decode(doc(rule(), rule())) })
        // An uppercase id is refused, and the message names the rule's position counted from 1.
        assertEquals("第 2 条：规则 ID 无效", err { RuleFormat.decode(doc(rule(), rule("id" to "\"${id.uppercase()}\""))) })
        // Fewer characters than LIMIT but more UTF-8 bytes.
        assertEquals("JSON 超过 256 KB", err { RuleFormat.decode("汉".repeat(RuleFormat.LIMIT / 3 + 1)) })
        // Exactly LIMIT bytes are read in full and one byte more is refused, so the limit is
        // inclusive and counted in bytes.
        val exact = ByteArray(RuleFormat.LIMIT) { 'a'.code.toByte() }
        assertEquals(RuleFormat.LIMIT, RuleFormat.readText(ByteArrayInputStream(exact)).length)
        assertEquals("JSON 超过 256 KB", err { RuleFormat.readText(ByteArrayInputStream(exact + 'a'.code.toByte())) })
    }

    @Test
    fun validateWriteChecksFieldsAndTemplateScheme() {
        mapOf(
            ok.copy(id = "1-1-1-1-1") to "规则 ID 无效",
            ok.copy(name = " ") to "请输入规则名称（最多 80 字）",
            ok.copy(pkg = "example") to "应用包名无效",
            ok.copy(trigger = " ") to "匹配正则为空或过长",
            ok.copy(extract = "(") to "正则表达式无效",
            ok.copy(pageId = "自定义规则") to "设置页面名称无效，最多 80 字，不能使用保留名称「自定义规则」",
            ok.copy(version = -1) to "版本号必须是非负整数",
            ok.copy(author = "a".repeat(41)) to "作者名最多 40 字",
            ok.copy(desc = "a".repeat(201)) to "规则说明最多 200 字",
            ok.copy(switchTitle = " ") to "请输入设置页开关标题",
            ok.copy(template = "intent://x", pkg = "com.example") to badUrl,
            ok.copy(template = "myapp://x") to badUrl,
            ok.copy(template = "") to badUrl,
            ok.copy(template = "https://a b") to badUrl,
            ok.copy(template = RuleFormat.BROWSER_SEARCH, extract = "(a)") to badUrl,
        ).forEach { (e, msg) -> assertEquals(e.toString(), msg, err { RuleFormat.validateWrite(e) }) }
        // Accepted forms: a custom scheme or an empty template when a package is set, an uppercase
        // https scheme, the browser search template, and a template made only of ${url:input}.
        listOf(
            ok.copy(template = "myapp://x", pkg = "com.example"), ok.copy(template = "", pkg = "com.example"),
            ok.copy(template = "HTTPS://A.com"), ok.copy(template = RuleFormat.BROWSER_SEARCH), ok.copy(template = "\${url:input}"),
        ).forEach { RuleFormat.validateWrite(it) }
        // The name comes back trimmed, but the trigger keeps its spaces because they are part of
        // the pattern.
        val trimmed = RuleFormat.validateWrite(ok.copy(name = " n ", trigger = " t "))
        assertEquals(listOf("n", " t "), listOf(trimmed.name, trimmed.trigger))
    }

    @Test
    fun placeholdersMustNameExtractGroups() {
        // With one extract pattern of two groups, r1, r1_2, p2, raw:p1, url:match and input are
        // valid. A third group, a second pattern (r2), a doubled prefix, an unclosed brace or an
        // unknown name are refused. r1 with no extract pattern at all is refused too.
        val g = ok.copy(extract = "(\\d+)-(\\w+)")
        RuleFormat.validateWrite(g.copy(template = "https://a.com/\${r1}/\${r1_2}/\${p2}/\${raw:p1}/\${url:match}?q=\${input}"))
        listOf("\${r1_3}", "\${p3}", "\${r2}", "\${raw:url:p1}", "\${input", "\${x}").forEach {
            assertEquals(it, badPlaceholder, err { RuleFormat.validateWrite(g.copy(template = "https://a.com/$it")) })
        }
        assertEquals(badPlaceholder, err { RuleFormat.validateWrite(ok.copy(template = "https://a.com/\${r1}")) })
    }

    @Test
    fun repositoryModeIsStrict() {
        // The result carries the entry's own version, here 2.
        assertEquals(2, RuleFormat.decodeRepository(doc(rule("version" to "2"))).version)
        // Each of these passes the lenient decode but not the repository one.
        mapOf(
            doc(rule(), version = "\"1\"") to "不是支持的自定义规则 JSON",
            doc(rule("name" to "5")) to "第 1 条：name 必须是字符串",
            doc(rule("enabled" to "\"true\"")) to "第 1 条：enabled 必须是布尔值",
            doc(rule("version" to "1.0")) to "第 1 条：版本号必须是非负整数",
            doc(rule("template" to "\"https://a.com/\${r1}\"")) to "第 1 条：$badPlaceholder",
        ).forEach { (text, msg) ->
            RuleFormat.decode(text)
            // Each text above has just passed the lenient decode, so each message here comes from
            // a check that only decodeRepository makes.
            assertEquals(msg, err { RuleFormat.decodeRepository(text) })
        }
        // Both an empty rule list and two rules are refused, because a repository file must hold
        // exactly one rule.
        assertEquals("每个仓库文件必须恰好包含一条规则", err { RuleFormat.decodeRepository(doc()) })
        assertEquals("每个仓库文件必须恰好包含一条规则", err { RuleFormat.decodeRepository(doc(rule(), rule("id" to "\"${UUID.randomUUID()}\""))) })
        // Text after the JSON object is ignored by decode but makes decodeRepository throw; the
        // message is not checked.
        val trailing = doc(rule()) + " {}"
        RuleFormat.decode(trailing)
        err { RuleFormat.decodeRepository(trailing) }
        // On equal versions newer keeps the installed entry even when other fields differ; only a
        // higher version makes it take the candidate.
        val installed = ok.copy(version = 2)
        assertEquals(installed, RuleFormat.newer(installed, ok.copy(version = 2, name = "x")))
        assertEquals(3, RuleFormat.newer(installed, ok.copy(version = 3)).version)
    }
}
