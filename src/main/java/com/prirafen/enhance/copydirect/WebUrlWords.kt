/*
 * Finds web URLs in text that may come from OCR, first rejoining links broken by spaces,
 * full-width punctuation or line wraps. joinWrappedWebUrls does the rejoining, and webUrls runs it
 * before collecting scheme URLs and then bare domains with a listed ending. keepUrlWords uses both
 * to re-split a word list so that each found URL becomes a single word. repairOcrShareUrl stands
 * apart and only rebuilds one feed-share link shape.
 */
package com.prirafen.enhance.copydirect

private const val KNOWN_TLD = "com|cn|net|org|io|co|cc|tv|me|app|dev|xyz|top|info|gov|edu|link|" +
    "site|vip|club|shop|wiki|blog|live|fun|pro|mobi|asia|news|tech|store"
/**
 * Stops at whitespace, quotes, Han characters and full-width punctuation, so a URL written
 * directly before Chinese text ends there.
 */
private const val URL_TAIL = "[^\\s<>\"“”‘’\\p{sc=Han}，。！？；：、（）【】]*"

private val webUrl = Regex(
    "https?://[^\\s<>\"“”‘’\\p{sc=Han}，。！？；：、（）【】]+",
    RegexOption.IGNORE_CASE
)
private val spacedWebPrefix = Regex(
    """\b(https?)[ \t]*[:：][ \t]*[/／][ \t]*[/／][ \t]*((?:[A-Za-z0-9-]+[ \t]*[.．][ \t]*)+[A-Za-z]{2,})(?![A-Za-z0-9-])""",
    RegexOption.IGNORE_CASE
)
private val spacedQuarkShare = Regex(
    """(https?://pan\.quark\.cn)\s*/\s*s\s*/\s*((?:[a-f0-9]\s*){11}[a-f0-9])(?![A-Za-z0-9_-])""",
    RegexOption.IGNORE_CASE
)
private val wrappedPath = Regex(
    """(https?://[A-Za-z0-9.-]+(?::[0-9]+)?(?:/[A-Za-z0-9._~%+-]*)*)[ \t]*\r?\n[ \t]*(/[A-Za-z0-9._~%+-]+)""",
    RegexOption.IGNORE_CASE
)
private val splitUrl = Regex(
    """(https?://[A-Za-z0-9.-]+(?::[0-9]+)?(?:/[A-Za-z0-9._~%+-]*)*)[ \t]+([/?][A-Za-z0-9._~%?=&+-]+)""",
    RegexOption.IGNORE_CASE
)
private val coolapkShareOcr = Regex(
    """(https?://(?:www\.)?coolapk\.com/feed)\s*/?\s*(\d+)\s*\?\s*s\s*=\s*([A-Za-z0-9_-]+(?:[ \t]*\r?\n[ \t]*(?=[A-Za-z0-9_-]*\d)[A-Za-z0-9_-]{6,})*)""",
    RegexOption.IGNORE_CASE
)
private val bareWebUrl = Regex(
    "(?<![A-Za-z0-9@._/-])(?:" +
        "(?:www\\.)(?:[A-Za-z0-9-]+\\.)+(?:$KNOWN_TLD)(?::[0-9]+)?$URL_TAIL|" +
        "(?:[A-Za-z0-9-]+\\.)+(?:$KNOWN_TLD)/$URL_TAIL|" +
        "(?:[A-Za-z0-9-]+\\.)+(?:$KNOWN_TLD))",
    RegexOption.IGNORE_CASE
)

/**
 * Continuation lines of the token must be at least six characters and contain a digit, e.g.
 * "…/feed 123 ? s = ab12\nXY34zz" becomes "…/feed/123?s=ab12XY34zz".
 */
fun String.repairOcrShareUrl(): String =
    coolapkShareOcr.replace(this) { m ->
        val (host, id, token) = m.destructured
        "$host/$id?s=" + token.filterNot(Char::isWhitespace)
    }

fun joinWrappedWebUrls(text: String): String {
    var result = text.replace('\u00A0', ' ').replace('\u202F', ' ')
    result = spacedWebPrefix.replace(result) { m ->
        val (scheme, host) = m.destructured
        val joined = host.replace('．', '.').filterNot(Char::isWhitespace)
        "$scheme://$joined"
    }
    result = spacedQuarkShare.replace(result) { m ->
        val (host, hash) = m.destructured
        host + "/s/" + hash.filterNot(Char::isWhitespace)
    }
    // Joins a URL with a following line that starts with a slash.
    result = wrappedPath.replace(result, "$1$2")
    // Each pass closes at most one gap per URL because matches do not overlap; at most three
    // passes, ending early once nothing changes.
    repeat(3) {
        val next = splitUrl.replace(result, "$1$2")
        if (next == result) return result
        result = next
    }
    return result
}

fun webUrls(text: String): List<String> {
    val joined = joinWrappedWebUrls(text)
    // Scheme URLs come first and bare domains are appended after them, not in text order.
    val result = webUrl.findAll(joined).mapNotNull { cleanUrl(it.value) }.toMutableList()
    val skipped = webUrl.findAll(joined).map(MatchResult::range).toList()
    bareWebUrl.findAll(joined).forEach { match ->
        if (skipped.none { match.range.first >= it.first && match.range.last <= it.last }) {
            cleanUrl(match.value)?.let(result::add)
        }
    }
    return result
}

private fun cleanUrl(url: String): String? {
    // A URL ending in an ellipsis is treated as truncated and dropped.
    if (url.endsWith("...") || url.endsWith('…')) return null
    return url.trimEnd('.', ',', ';', '!', '?', ')', ']')
}

// Locates each URL in the whitespace-free word text, maps it back to positions in the
// joined words and splits the words so that every URL becomes one word without whitespace.
fun keepUrlWords(text: String?, words: List<String>): List<String> {
    val source = joinWrappedWebUrls(text?.takeIf(String::isNotBlank) ?: words.joinToString(" "))
    val urls = webUrls(source)
    if (urls.isEmpty()) return words
    if (urls.singleOrNull() == source.trim()) return urls

    val sourceText = words.joinToString(separator = "")
    // Maps each non-whitespace character back to its index, e.g. "ab cd" gives [0,1,3,4].
    val compactIndices = sourceText.indices.filterNot { sourceText[it].isWhitespace() }
    val compactText = compactIndices.map(sourceText::get).joinToString(separator = "")
    var searchFrom = 0
    // URLs are searched in list order, each search starting after the previous hit.
    val ranges = urls.mapNotNull { url ->
        val found = compactText.indexOf(url, searchFrom)
        if (found < 0) {
            null
        } else {
            searchFrom = found + url.length
            compactIndices[found]..compactIndices[searchFrom - 1]
        }
    }
    if (ranges.isEmpty()) return words

    val result = mutableListOf<String>()
    var wordStart = 0
    var urlIndex = 0
    for (word in words.indices) {
        val wordEnd = wordStart + words[word].length
        var cursor = wordStart
        while (urlIndex < ranges.size && ranges[urlIndex].start < wordEnd) {
            val range = ranges[urlIndex]
            // A URL that started in an earlier word is not emitted again; only its tail is skipped
            // through the cursor.
            if (range.start >= wordStart) {
                if (cursor < range.start) result += sourceText.substring(cursor, range.start)
                result += sourceText.substring(range).filterNot(Char::isWhitespace)
            }
            cursor = range.last + 1
            if (cursor > wordEnd) break
            urlIndex++
        }
        // In the example, the second word adds only " now".
        if (cursor < wordEnd) result += sourceText.substring(cursor, wordEnd)
        wordStart = wordEnd
    }
    return result
}
