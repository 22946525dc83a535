// Stands in for the phone's OCR service client (com.xiaomi.taiyi.api.ocr.OcrAbility): hands the bitmap on to Debian's tesseract.
package com.xiaomi.taiyi.api.ocr

import android.content.Context
import android.graphics.Bitmap
import java.io.File

class OcrAbility(private val context: Context) {
    fun doOCR(bitmap: Bitmap): OcrResult {
        val image = File.createTempFile("ocr", ".ppm", context.cacheDir)
        try {
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            image.outputStream().buffered().use { out ->
                out.write("P6\n${bitmap.width} ${bitmap.height}\n255\n".toByteArray())
                // Translucent pixels are laid over white, as the screen shows them.
                for (c in pixels) for (shift in intArrayOf(16, 8, 0)) out.write(((c shr shift and 0xff) * (c ushr 24) + 255 * (255 - (c ushr 24))) / 255)
            }
            val process = ProcessBuilder("tesseract", image.path, "stdout", "-l", "chi_sim+eng", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // Word rows (level 5): block, paragraph, line, left, top, width, height, text.
            val words = process.inputStream.bufferedReader().readLines().map { it.split('\t') }
                .filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() }
            process.waitFor()
            val paragraphs = words.groupBy { it[2] to it[3] }.values.map { paragraph ->
                OcrResult.Paragraph(paragraph.groupBy { it[4] }.values.map { line ->
                    val box = line.map { it.subList(6, 10).map(String::toInt) }
                    val l = box.minOf { it[0] }.toFloat(); val t = box.minOf { it[1] }.toFloat()
                    val r = box.maxOf { it[0] + it[2] }.toFloat(); val b = box.maxOf { it[1] + it[3] }.toFloat()
                    // Latin words are spaced, Chinese characters are not.
                    val text = line.map { it[11] }.reduce { acc, w -> if (acc.last().code < 128 && w.first().code < 128) "$acc $w" else acc + w }
                    OcrResult.Line(text, OcrResult.Location(floatArrayOf(l, t, r, t, r, b, l, b)))
                }.toTypedArray())
            }
            return OcrResult(paragraphs.flatMap { it.lines.map { line -> line.line_text } }.joinToString("\n"), paragraphs.toTypedArray())
        } finally {
            image.delete()
        }
    }
}
