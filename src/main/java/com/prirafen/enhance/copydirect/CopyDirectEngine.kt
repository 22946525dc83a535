/*
 * Matches text against the built-in catalog rules and the enabled custom rules, turning each
 * rule's first matching trigger into an Intent that must resolve to an activity. rules() parses
 * the catalog once and caches it. customRules() rebuilds only when CustomRules.read returns a
 * different list object. matches() yields hits lazily: recognize takes the first hit, while
 * bubbleHits keeps one hit per app and may append a browser-search hit. jump then launches a
 * chosen hit.
 */
package com.prirafen.enhance.copydirect

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.prirafen.enhance.hooks.BubbleIcon
import com.prirafen.enhance.util.L
import org.json.JSONObject

/** 复制直达的确定性匹配/执行引擎。
 *
 *  纯逻辑（不取剪贴板、不弹浮层）：规则来自 CopyDirectCatalog 与自定义规则，格式错误的条目在读取时过滤掉。
 */
object CopyDirectEngine {

    // ---- 规则（rules.json 的运行时形态）----

    /** 跳转匹配：命中的 [appName]、可立即执行的 [intent]、气泡显示用的 [label] 与 [subtitle]。 */
    data class Hit(
        val appName: String,
        val intent: Intent,
        val label: String,
        val browser: Boolean,
        val subtitle: String,
        /** 气泡自定义规则的「浏览器搜索」节点：label 是搜索词。 */
        internal val search: Boolean = false,
    ) {
        /** 气泡复用 key：搜索节点固定，其余由应用名与 Intent URI 组成。 */
        internal val bubbleKey: String get() = if (search) RuleFormat.BROWSER_SEARCH else "$appName\u0000${intent.toUri(0)}"
    }

    /** 已校验的运行期规则：正则与 JSON 字段在构造时一次解析。 */
    private class Rule(val data: CopyDirectCatalog.Rule) {
        private val json = data.payload
        val triggers = json.patterns("triggers")
        val extraction = json.patterns("extract")
        /**
         * template, parse, intent and action use throwing getters, so a missing key makes
         * construction fail and rules() drops the entry; the opt* fields fall back to defaults
         * such as clipboard = true.
         */
        val template: String = json.getString("template")
        val parse: Boolean = json.getBoolean("parse")
        val intentUri: Boolean = json.getBoolean("intent")
        val action: String = json.getString("action")
        val clipboard: Boolean = json.optBoolean("clipboard", true)
        val wholeBubble: Boolean = json.optBoolean("wholeBubble")
        val browser: Boolean = json.optBoolean("browser")
        val linkLabel: Boolean = json.optBoolean("linkLabel")
        val encodeInput: Boolean = json.optBoolean("encodeInput")
        val subtitle: String = json.optString("subtitle", "打开${data.name}")
        val extras: JSONObject? = json.optJSONObject("extras")
        val optional: List<String> = json.optJSONArray("optional")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
    }

    /**
     * Throws when the array is missing or any pattern is not a valid regex, which also rejects the
     * whole rule.
     */
    private fun JSONObject.patterns(key: String): List<Regex> =
        getJSONArray(key).let { a -> List(a.length()) { a.getString(it).toRegex() } }

    /**
     * Read once without the lock and again inside synchronized, so concurrent first callers parse
     * the catalog only once.
     */
    @Volatile private var cached: List<Rule>? = null

    private fun rules(ctx: Context): List<Rule> = cached ?: synchronized(this) {
        // An empty result is never stored, so the catalog is read again on every call until at
        // least one rule parses.
        cached ?: CopyDirectCatalog.read(ctx).rules.mapNotNull { r ->
            runCatching { Rule(r) }
                .onFailure { L.w("CopyDirect", "invalid rule ${r.name}: $it") }
                .getOrNull()
        }.takeIf { it.isNotEmpty() }?.also { cached = it }.orEmpty()
    }

    /** 自定义规则与内置跳转规则共用同一识别器。 */
    private var customCache: Pair<List<RuleFormat.Entry>, List<Rule>>? = null

    @Synchronized
    private fun customRules(ctx: Context): List<Rule> = runCatching {
        val entries = CustomRules.read(ctx)
        // Reuse is by reference identity: a new list from CustomRules.read always rebuilds.
        // Browser-search entries are left out because bubbleHits handles them separately. Any
        // exception yields an empty list.
        customCache?.takeIf { it.first === entries }?.second ?: entries.filter {
            it.enabled && it.template != RuleFormat.BROWSER_SEARCH
        }
            .map { e -> Rule(e.asRule(CustomRules.builtInPageKey(ctx, e))) }
            .also { customCache = entries to it }
    }.onFailure { L.w("CopyDirect", "custom rules unavailable: $it") }.getOrElse { emptyList() }

    /** key 为空视为开启；否则读 Settings.Secure 中的开关，默认开启。 */
    private fun enabled(ctx: Context, key: String): Boolean =
        key.isEmpty() || Settings.Secure.getInt(ctx.contentResolver, key, 1) != 0

    // ---- 匹配（纯）----

    /** 识别文本：返回第一条命中（含开关过滤），无命中返回 null。 */
    fun recognize(ctx: Context, text: String): Hit? = matches(ctx, text, false, false).firstOrNull()

    /** 气泡模式：wholeBubble 规则要求整段匹配，其余扫描全文；同一应用只保留第一条命中。
     *  [searchText] 仅供浏览器搜索节点把文字交给浏览器搜索。 */
    fun bubbleHits(
        ctx: Context,
        text: String,
        fromClipboard: Boolean = true,
        searchText: String? = text,
    ): List<Hit> {
        if (text.isBlank()) return emptyList()
        // Hits keep rule order, with catalog rules before custom ones, so distinctBy keeps the
        // earliest rule per app.
        val hits = matches(ctx, joinWrappedWebUrls(text), true, fromClipboard).distinctBy { it.appName }.toList()
        // A null or blank searchText skips the search node entirely.
        val terms = searchText?.takeIf(String::isNotBlank) ?: return hits
        val searchHit = runCatching {
            val rule = CustomRules.read(ctx).firstOrNull {
                it.enabled && it.template == RuleFormat.BROWSER_SEARCH &&
                    enabled(ctx, CustomRules.builtInPageKey(ctx, it)) &&
                    Regex(it.trigger).containsMatchIn(terms)
            } ?: return@runCatching null
            // The search hit is added only when the built intent resolves to an activity.
            browserSearchIntent(ctx, terms)?.takeIf { it.resolveActivity(ctx.packageManager) != null }
                ?.let { Hit(rule.name, it, terms, true, "搜索", true) }
        }.onFailure { L.w("CopyDirect", "custom search unavailable: $it") }.getOrNull()
        // Any search hit always comes after the app hits.
        return searchHit?.let { hits + it } ?: hits
    }

    internal fun browserSearchIntent(ctx: Context, text: String): Intent? {
        val q = text.trim()
        if (q.isEmpty()) return null
        val browser = BubbleIcon.defaultBrowser(ctx)
        // WEB_SEARCH is tried only when a default browser is known and can handle it; otherwise
        // the VIEW fallback is pinned to that browser, or unpinned when it is null.
        val web = browser
            ?.let { Intent("android.intent.action.WEB_SEARCH").setPackage(it).putExtra(SearchManager.QUERY, q) }
            ?.takeIf { it.resolveActivity(ctx.packageManager) != null }
        return web ?: Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://www.google.com/search").buildUpon()
                .appendQueryParameter("q", q).build(),
        ).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(browser)
    }

    private fun matches(ctx: Context, text: String, forBubble: Boolean, fromClipboard: Boolean): Sequence<Hit> = sequence {
        // Blank text or text over 1500 characters produces no hits at all.
        if (text.isBlank() || text.length > 1500) return@sequence
        val candidates = webUrls(text)
        for (r in rules(ctx) + customRules(ctx)) {
            // recognize passes fromClipboard = false, so this filter applies only to bubble calls.
            if (fromClipboard && !r.clipboard) continue
            // 总开关 + 本子项独立开关一起尊重
            if (!enabled(ctx, r.data.section) || !enabled(ctx, r.data.key)) continue
            arms@ for (re in r.triggers) {
                // In bubble mode, a wholeBubble rule needs the entire text to match. For example,
                // \d+ fails on "abc 123" with matchEntire, while find returns "123".
                val m = (if (forBubble && r.wholeBubble) re.matchEntire(text) else re.find(text)) ?: continue
                // Chosen from the URLs found in the text using all of the rule's triggers; it may
                // be null.
                val candidate = RuleTemplate.matchingUrl(candidates, r.triggers)
                // build 失败（模板解析/Intent 异常）直接跳过，不向外抛出。
                val intent = runCatching { resolve(ctx, r, text, m.value, candidate) }.getOrNull() ?: break@arms
                if (intent.resolveActivity(ctx.packageManager) == null) break@arms
                // The label is the matched URL only when linkLabel is set and a URL was found;
                // otherwise it is the whole text.
                yield(Hit(r.data.name, intent, if (r.linkLabel && candidate != null) candidate else text, r.browser, r.subtitle, false))
                break@arms   // 每条规则只取第一个命中的触发词
            }
        }
    }

    /** 按规则模板展开并构造跳转 Intent；模板为空时直接启动目标包，任一展开失败返回 null。 */
    private fun resolve(ctx: Context, r: Rule, text: String, regex: String, link: String?): Intent? {
        // A package without a launch intent returns null, so that rule yields no hit.
        if (r.template.isEmpty()) return ctx.packageManager.getLaunchIntentForPackage(r.data.pkg)
        val expand = RuleTemplate.expander(
            text, regex, link, r.extraction, r.parse, r.encodeInput, r.optional,
        ) ?: return null
        val data = expand(r.template, true) ?: return null
        // With the intent flag set, the expanded string is parsed as an intent: URI; otherwise it
        // becomes the data of the rule's action.
        val intent = if (r.intentUri) Intent.parseUri(data, Intent.URI_INTENT_SCHEME)
        else Intent(r.action, Uri.parse(data))
        // A non-empty pkg overrides any package carried by a parsed intent URI.
        if (r.data.pkg.isNotEmpty()) intent.setPackage(r.data.pkg)
        // extras 的值同样按模板展开，任一失败即放弃本次跳转。
        r.extras?.let { ex ->
            for (k in ex.keys()) {
                // Every extra is stored as a String, and any value that fails to expand discards
                // the whole Intent.
                intent.putExtra(k, expand(ex.getString(k), false) ?: return null)
            }
        }
        return intent
    }

    /** 执行跳转：以新任务启动命中的 Intent，失败只记日志并返回 false。 */
    fun jump(ctx: Context, hit: Hit): Boolean = runCatching {
        // The copy keeps addFlags off the stored Hit.intent. NEW_TASK lets a non-Activity context
        // start the activity.
        ctx.startActivity(Intent(hit.intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { L.w("CopyDirect", "jump failed: ${it::class.java.simpleName}") }.isSuccess
}
