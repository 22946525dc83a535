/*
 * Tests how links are found in free text and rebuilt after spaces, line breaks, full-width
 * punctuation or word tokenizing have split them. Each case pairs an input with the exact expected
 * output.
 */
package com.prirafen.enhance.copydirect

import org.junit.Assert.assertEquals
import org.junit.Test

class WebUrlWordsTest {
    @Test
    fun webUrlsFindsSchemeAndBareUrls() {
        // Trailing full-width commas, closing parentheses and periods are not part of a link. A
        // link ending in an ellipsis, the mail address and file.txt yield nothing. Bare domains
        // count, with or without www or a path.
        val text = "看https://a.com/x?q=1，(http://b.cn/y). https://x.com/?u=y.com https://f.com/abc… " +
            "u@mail.com file.txt www.c.org d.io/p e.cn"
        assertEquals(listOf("https://a.com/x?q=1", "http://b.cn/y", "https://x.com/?u=y.com", "www.c.org", "d.io/p", "e.cn"), webUrls(text))
    }

    @Test
    fun joinWrappedWebUrlsRepairsSplitUrls() {
        // Spaces, line breaks, full-width colon, slash and dot, and no-break spaces inside a link
        // are removed. "a / b" is unchanged because no link starts there.
        mapOf(
            "https : / / www . example . com" to "https://www.example.com",
            "见 http：／／a．com" to "见 http://a.com",
            "https://pan.quark.cn / s / 0123 4567 89ab" to "https://pan.quark.cn/s/0123456789ab",
            "https://a.com/x\n/y" to "https://a.com/x/y",
            "https://a.com /x ?q=1" to "https://a.com/x?q=1",
            "https://a.com\u00A0/x" to "https://a.com/x",
            "a / b" to "a / b",
        ).forEach { (raw, joined) -> assertEquals(joined, joinWrappedWebUrls(raw)) }
    }

    @Test
    fun repairOcrShareUrlJoinsOnlyTokenLines() {
        // A line holding only a token (xyz789) is joined onto the query, but a line with an
        // ordinary word stays on its own line.
        assertEquals("https://coolapk.com/feed/123?s=abcxyz789", "https://coolapk.com/feed/ 123 ? s = abc\nxyz789".repairOcrShareUrl())
        assertEquals("https://coolapk.com/feed/123?s=abc\nhello", "https://coolapk.com/feed/123?s=abc\nhello".repairOcrShareUrl())
    }

    @Test
    fun keepUrlWordsMergesEachUrlIntoOneWord() {
        val words = listOf("去", "https", ":", "//", "a", ".", "com", "/", "x", "?", "q", "=", "1", "看")
        assertEquals(listOf("去", "https://a.com/x?q=1", "看"), keepUrlWords("去 https://a.com/x ?q=1 看", words))
        assertEquals(listOf("见", "https://a.com/x", "吧"), keepUrlWords(null, listOf("见https://a.com", "/x吧")))
    }

}
