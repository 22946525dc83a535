/*
 * Checks that TextSegmenter.segment cuts text into tokens with offsets into the input, and that
 * rebuild joins the tokens back together.
 */
package com.prirafen.enhance.text

import org.junit.Assert.assertEquals
import org.junit.Test

class TextSegmenterTest {
    /**
     * Each token's start..end slice of the input must equal its text, so offsets are checked as
     * well as words.
     */
    private fun words(text: String) = TextSegmenter.segment(text).onEach {
        assertEquals(text.substring(it.start, it.end), it.text)
    }.map { it.text }

    @Test
    fun segmentsHanLettersConnectorsAndSymbols() {
        val text = "你好 e-mail don't well- x_1,\u3000ok\u00A0cafe\u0301 👍"
        // Han characters split one by one, and e-mail, don't and x_1 stay whole. The trailing
        // hyphen of "well-" becomes its own token. Plain, U+3000 and U+00A0 spaces yield nothing,
        // the combining accent stays on its letter and the emoji is one token.
        assertEquals(listOf("你", "好", "e-mail", "don't", "well", "-", "x_1", ",", "ok", "cafe\u0301", "👍"), words(text))
        // rebuild joins the tokens with no separator, so the spaces are gone.
        assertEquals("你好e-maildon'twell-x_1,okcafe\u0301👍", TextSegmenter.rebuild(TextSegmenter.segment(text)))
    }

    @Test
    fun urlsStayWhole() {
        assertEquals(listOf("看", "https://a.com/x?q=1", "好"), words("看https://a.com/x?q=1好"))
        // "see" splits off at the scheme, and each bare a.com is one token.
        assertEquals(listOf("see", "https://a.com", "a.com", "a.com"), words("seehttps://a.com a.com a.com"))
    }

}
