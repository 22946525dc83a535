/*
 * Tests RuleTemplate.expander and matchingUrl. expander takes the copied text, the match (always
 * "m" here), an optional link, the extract patterns, two flags and a list of optional placeholder
 * names. It returns a function that fills a template, and either the function or its result can be
 * null when a required value is missing. The helper passes false as the first flag and leaves
 * encodeInput and inlineJson to each case.
 */
package com.prirafen.enhance.copydirect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuleTemplateTest {
    private fun expand(
        text: String, template: String, extraction: List<String>, inlineJson: Boolean = false,
        encodeInput: Boolean = false, optional: List<String> = emptyList(), link: String? = null,
    ) = RuleTemplate.expander(text, "m", link, extraction.map(::Regex), false, encodeInput, optional)?.invoke(template, inlineJson)

    @Test
    fun groupPlaceholdersUseTheNamesRuleFormatValidates() {
        // r1 and p1 are group 1 of the first pattern (12), and r1_2 and p2 are its group 2 (ab).
        // r2 and r2_1 are group 1 of the second pattern (x). p3 also gives x, because p numbers
        // run on across all patterns.
        assertEquals("12/12/ab/ab/x/x/x", expand("id 12-ab #x", "\${r1}/\${p1}/\${r1_2}/\${p2}/\${r2}/\${r2_1}/\${p3}", listOf("(\\d+)-(\\w+)", "#(\\w+)")))
    }

    @Test
    fun inlineJsonEncodesGroupsButNotRawOrUrl() {
        val t = "\${r1}|\${raw:r1}|\${input}|\${match}|\${url:input}"
        // With inlineJson, group values are percent-encoded (space becomes %20), while raw: and
        // url: values are not. input is encoded only when encodeInput is also set (k%3Da%20b).
        // match ("m") and the link ("L") stay as given.
        assertEquals("a%20b|a b|k=a b|m|L", expand("k=a b", t, listOf("=(.+)"), inlineJson = true, link = "L"))
        assertEquals("a%20b|a b|k%3Da%20b|m|L", expand("k=a b", t, listOf("=(.+)"), inlineJson = true, encodeInput = true, link = "L"))
        assertEquals("a b|a b|k=a b|m|L", expand("k=a b", t, listOf("=(.+)"), link = "L"))
        assertEquals("https://x.com/a", expand("见 https://x.com/a 吧", "\${url:r1}", listOf("见(.+)吧"), inlineJson = true))
    }

    @Test
    fun missingValuesVoidUnlessOptional() {
        // A missing group or a missing URL (no link given either) voids the result, while a group
        // named in optional becomes an empty string.
        assertNull(expand("none", "a/\${r1}", listOf("(\\d)")))
        assertNull(expand("none", "a/\${url:input}", emptyList()))
        assertEquals("a/", expand("none", "a/\${r1}", listOf("(\\d)"), optional = listOf("r1")))
        // With the first flag true, an extract pattern that does not match makes expander itself
        // return null. With no patterns the flag has no effect and ${input} gives the text.
        assertNull(RuleTemplate.expander("none", "m", null, listOf(Regex("(\\d)")), true, false, emptyList()))
        assertEquals("none", RuleTemplate.expander("none", "m", null, emptyList(), true, false, emptyList())?.invoke("\${input}", false))
    }

    @Test
    fun matchingUrlPrefersTriggeredUrl() {
        // matchingUrl returns the first URL that a trigger matches, otherwise the first URL, and
        // null when there are no URLs.
        val urls = listOf("https://a.com", "https://b.com")
        assertEquals("https://b.com", RuleTemplate.matchingUrl(urls, listOf(Regex("b\\."))))
        assertEquals("https://a.com", RuleTemplate.matchingUrl(urls, listOf(Regex("z"))))
        assertNull(RuleTemplate.matchingUrl(emptyList(), listOf(Regex("z"))))
    }
}
