/*
 * Splits text into offset-tagged pieces. Substrings returned by webUrls stay whole, and runs of
 * non-Han letters and digits form words. Whitespace is dropped, and everything else, each Han
 * character included, is cut at grapheme boundaries. segment records URL spans first, then walks
 * the text choosing a case at each position; rebuild joins the pieces back without spaces.
 */
package com.prirafen.enhance.text

import com.prirafen.enhance.copydirect.webUrls
import java.text.BreakIterator
import java.util.Locale

/**
 * 把原文切成字词列表：汉字按字符逐个成词，连续的字母 / 数字（含词内连接符）连成一词，
 * [webUrls] 识别出的片段整体成一词，空白跳过，其余字符各自成词。
 */
object TextSegmenter {

    /**
     * start is inclusive and end exclusive, both UTF-16 indices, so text equals the original
     * substring between them.
     */
    data class Piece(val text: String, val start: Int, val end: Int)

    // 词内连接符：后一个字符是词字符时连入同一个词
    private val connectors = setOf('-'.code, '_'.code, '\''.code, '’'.code)

    /** 切分为字词；每个 Piece 记录其在原文中的起止位置。 */
    fun segment(text: String): List<Piece> {
        // webUrls 识别出的片段整体为一词，避免被逐词碾碎
        val special = HashMap<Int, Int>() // start → end
        var cursor = 0
        /**
         * cursor makes repeated identical URLs map to successive occurrences; a URL not found past
         * cursor is skipped.
         */
        for (url in webUrls(text)) {
            val start = text.indexOf(url, cursor)
            if (start < 0) continue
            special[start] = start + url.length
            cursor = start + url.length
        }
        val breaker = BreakIterator.getCharacterInstance(Locale.ROOT)
        breaker.setText(text)
        val out = mutableListOf<Piece>()
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val specialEnd = special[i]
            // Example: "ab-c 中" yields "ab-c" at 0..4, then the space is skipped, then "中" at
            // 5..6.
            val end: Int = when {
                specialEnd != null -> specialEnd
                isWord(cp) -> wordEnd(text, i, special)
                else -> breaker.following(i)
            }
            // 纯空白跳过；标点、emoji 等各自成词
            if (!Character.isWhitespace(cp) && !Character.isSpaceChar(cp)) {
                out += Piece(text.substring(i, end), i, end)
            }
            i = end
        }
        return out
    }

    /** 从 [start] 起向后扩展，连成字母 / 数字 / 非间距标记 / 连接符组成的词，遇到特殊片段起点截断。 */
    private fun wordEnd(text: String, start: Int, special: Map<Int, Int>): Int {
        var i = start
        // A URL start ends the word, except at start itself.
        while (i < text.length && (i == start || i !in special)) {
            val cp = text.codePointAt(i)
            val next = i + Character.charCount(cp)
            when {
                isWord(cp) || Character.getType(cp) == Character.NON_SPACING_MARK.toInt() -> i = next
                // A connector joins only when a word character follows it, so "don't" stays whole
                // while "a-" splits into "a" and "-".
                cp in connectors && next < text.length && next !in special
                        && isWord(text.codePointAt(next)) -> i = next
                else -> break
            }
        }
        return i
    }

    /** 字母或数字，汉字除外。 */
    private fun isWord(cp: Int): Boolean =
        Character.UnicodeScript.of(cp) != Character.UnicodeScript.HAN && Character.isLetterOrDigit(cp)

    /** 把切分结果按顺序拼接（空白已被跳过）。 */
    fun rebuild(pieces: List<Piece>): String = pieces.joinToString("") { it.text }
}
