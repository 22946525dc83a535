/*
 * Picks the URL a rule acts on and fills its templates from the input text. `expander` runs each
 * extraction regex once and stores the captured groups under several names. The function it
 * returns hands each template to `expand`, which yields null when a required placeholder has no
 * value.
 */
package com.prirafen.enhance.copydirect

import android.net.Uri

/** Selects and expands one precompiled rule. */
object RuleTemplate {
    /**
     * Returns the first URL any trigger matches, otherwise the first URL, and null only for an
     * empty list; for example, with urls a and b where only b matches, the result is b.
     */
    fun matchingUrl(urls: List<String>, triggers: List<Regex>): String? =
        urls.firstOrNull { url -> triggers.any { it.containsMatchIn(url) } }
            ?: urls.firstOrNull()

    fun expander(
        text: String,
        matchedText: String,
        link: String?,
        extraction: List<Regex>,
        parse: Boolean,
        encodeInput: Boolean,
        optional: List<String>
    ): ((String, Boolean) -> String?)? {
        // Numbers the p names across all regexes, counting only groups that captured. For R1
        // capturing x and y and R2 capturing z, the names are r1=x, r1_1=x, r1_2=y, p1=x, p2=y,
        // r2=z, r2_1=z, p3=z.
        var fallback = 1
        val groups = mutableMapOf("input" to text, "match" to matchedText)
        extraction.forEachIndexed { group, regex ->
            val number = group + 1
            regex.find(text)?.groups?.drop(1)?.forEachIndexed { subgroup, matchGroup ->
                matchGroup?.value?.let { value ->
                    val primary = subgroup == 0
                    if (primary) groups["r$number"] = value
                    groups["r${number}_${subgroup + 1}"] = value
                    groups["p$fallback"] = value
                    fallback++
                }
            }
        }
        // A `fallback` still at 1 means no group captured anything, which parse mode treats as no
        // match.
        if (parse && extraction.isNotEmpty() && fallback == 1) return null
        return { template, inlineJson ->
            expand(link, groups, encodeInput, text, optional, template, inlineJson)
        }
    }

    private fun expand(
        link: String?,
        groups: Map<String, String>,
        encodeInput: Boolean,
        input: String,
        optional: List<String>,
        template: String,
        inlineJson: Boolean
    ): String? {
        var missing = false
        val resolved = RuleFormat.placeholder.replace(template) { match ->
            val name = match.groupValues[1]
            // `url:` names take the first `webUrls` result of a group, `raw:` names skip encoding,
            // and other names are URI-encoded only for inline JSON.
            val replacement = when {
                name == "url:input" -> link
                name.startsWith("url:") -> groups[name.removePrefix("url:")].orEmpty()
                    .let(::webUrls).firstOrNull()
                name.startsWith("raw:") -> groups[name.removePrefix("raw:")]
                name == "input" -> if (inlineJson && encodeInput) Uri.encode(input) else input
                else -> groups[name]?.let { if (inlineJson) Uri.encode(it) else it }
            }
            // A missing value empties the placeholder; a required one voids the whole result.
            replacement ?: "".also { if (name !in optional) missing = true }
        }
        if (missing) return null
        return resolved
    }
}
