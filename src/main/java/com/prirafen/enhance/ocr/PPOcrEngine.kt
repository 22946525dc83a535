/*
 * Runs text recognition through a native library and bundled model files. supported() loads the
 * library once and caches the outcome, unpack() copies the models into the cache directory, and
 * both must succeed before nativeRecognize is called with an ARGB_8888 bitmap, the model path and
 * a target size. read adds one upscaled retry for small images, while readLocated asks the native
 * side for line bounds as well. freezeNativeLoad and resumeNativeLoad let callers stop a first
 * library load for a while.
 */
package com.prirafen.enhance.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.prirafen.enhance.util.L
import java.io.File

// Built-in PP-OCRv5 backend. Recognition runs natively; the bundled models are
// copied to the cache on first use.
object PPOcrEngine : OcrEngine {

    /**
     * OcrEngines.active falls back to the literal "ppocrv5", so this id must stay equal to it.
     */
    override val id = "ppocrv5"
    override val title = "PP-OCRv5（内置）"

    /**
     * Null means no load has been tried yet; true or false caches the loadLibrary outcome, so a
     * failed load is not retried.
     */
    @Volatile
    private var library: Boolean? = null
    @Volatile
    private var modelDir: String? = null
    private var nativeLoadFrozen = false

    private const val DIRECTORY = "ppocr"
    /**
     * If any of these is missing or empty, all of them are copied again.
     */
    private val FILES = listOf(
        "det.param", "det.bin",
        "rec.param", "rec.bin",
    )

    // Blocks native library loading unless it is already loaded.
    @Synchronized
    internal fun freezeNativeLoad(): Boolean {
        // A loaded library cannot be unloaded, so freezing is refused and false tells the caller
        // it had no effect.
        if (library == true) return false
        // While set, supported() returns false without touching the cached result, so available,
        // read and readLocated all bail out.
        nativeLoadFrozen = true
        return true
    }

    @Synchronized
    internal fun resumeNativeLoad() {
        // The next supported() call goes on to the cached result or a fresh load attempt.
        nativeLoadFrozen = false
    }

    private const val TAG = "PPOcr"

    /**
     * May copy the model files to disk as a side effect.
     */
    override fun available(context: Context): Boolean = supported() && unpack(context) != null

    override fun read(bitmap: Bitmap, context: Context): List<String>? {
        if (bitmap.isRecycled) return null
        val native = recognizeOnce(bitmap, context)
        // Small captures that yield nothing get one upscaled retry.
        if (native == null && maxOf(bitmap.width, bitmap.height) < targetSize(context)) {
            // Example: 400x300 with a 1280 target is below it, so the retry runs at 1600/400=4
            // capped to 2, giving 800x600.
            val big = upscale(bitmap) ?: return null
            try {
                return recognizeOnce(big, context)
            } finally {
                // The upscaled copy is owned here; the returned strings do not reference it.
                big.recycle()
            }
        }
        return native
    }

    // Single native pass (no upscale retry). Returns null when recognition was
    // not possible or found no non-blank lines.
    fun recognizeOnce(bitmap: Bitmap?, context: Context?): List<String>? {
        val src = bitmap?.takeIf { !it.isRecycled } ?: return null
        if (!supported()) return null
        val modelDir = context?.let { unpack(it) } ?: return null
        // Other bitmap configs are copied to ARGB_8888 first; a failed copy returns null.
        val argb = if (src.config == Bitmap.Config.ARGB_8888) {
            src
        } else {
            runCatching { src.copy(Bitmap.Config.ARGB_8888, false) }.getOrNull() ?: return null
        }
        val native = runCatching {
            nativeRecognize(argb, modelDir.absolutePath, targetSize(context), null)
        }.onFailure { throwable ->
            L.w(TAG, "ppocr failed: ${throwable.javaClass.simpleName}")
        }.getOrNull()
        // Only the temporary copy is recycled; the caller's bitmap stays with the caller.
        if (argb !== src) argb.recycle()
        // For example [" a ", "  "] gives ["a"], and ["  "] gives null, the same as a failure.
        return native?.mapNotNull { line -> line.trim().takeIf { it.isNotEmpty() } }?.takeIf { it.isNotEmpty() }
    }

    // Delegates to the retry-capable [read].
    fun recognize(bitmap: Bitmap?, context: Context?): List<String>? =
        if (bitmap != null && context != null) read(bitmap, context) else null

    // Loaded lazily; a failed load is remembered as false.
    @Synchronized
    fun supported(): Boolean {
        if (nativeLoadFrozen) return false
        library?.let { return it }
        // runCatching also catches the linkage error a failed load throws, and the result is
        // cached either way.
        return runCatching { System.loadLibrary("prirafen_ocr") }
            .onFailure { throwable ->
                L.w(TAG, "native library unavailable: ${throwable.javaClass.simpleName}")
            }
            .isSuccess
            .also { library = it }
    }

    // Native working resolution: 640px per unit of display density, clamped to
    // 320..1280.
    private fun targetSize(ctx: Context?): Int {
        // With no context: 640*2.75=1760, clamped to 1280; a density of 1.0 gives 640.
        val density = ctx?.resources?.displayMetrics?.density ?: 2.75f
        return (640f * density).toInt().coerceIn(320, 1280)
    }

    private fun upscale(source: Bitmap): Bitmap? {
        // Non-positive (empty / decode-failure) and >4096 bitmaps can never
        // upscale; without this guard createBitmap throws on 0x0 bitmaps.
        if (source.width !in 1..4096 || source.height !in 1..4096) return null
        // Brings the longest side toward 1600, at most doubling it: 1000px gives 1.6, and 1600px
        // or more gives ≤1, so null.
        val factor = (1600f / maxOf(source.width, source.height)).coerceAtMost(2f)
        if (factor <= 1f) return null
        val width = (source.width * factor).toInt().coerceAtLeast(1)
        val height = (source.height * factor).toInt().coerceAtLeast(1)
        return runCatching {
            // FILTER_BITMAP_FLAG smooths the stretch; the whole source fills the destination
            // rectangle.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)!!.apply {
                android.graphics.Canvas(this).drawBitmap(
                    source,
                    null,
                    android.graphics.Rect(0, 0, width, height),
                    android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG),
                )
            }
        }.getOrNull()
    }

    /**
     * Synchronized so that concurrent callers never copy the same files at once.
     */
    @Synchronized
    private fun unpack(context: Context): File? {
        return runCatching {
            val directory = File(context.cacheDir, "$DIRECTORY/v1")
            // A nonexistent file has length 0, so a partial earlier copy triggers a full wipe and
            // recopy.
            if (FILES.any { File(directory, it).length() <= 0L }) {
                directory.deleteRecursively()
                directory.mkdirs()
                FILES.forEach { name ->
                    javaClass.getResourceAsStream("/assets/$DIRECTORY/$name")?.use { input ->
                        File(directory, name).outputStream().use { output -> input.copyTo(output) }
                    } ?: error("missing $name")
                }
                // Checked again so that an empty resource also counts as a failure.
                if (FILES.any { File(directory, it).length() <= 0L }) error("incomplete models")
            }
            directory
        }.onFailure { throwable ->
            L.w(TAG, "model setup failed: ${throwable.javaClass.simpleName}")
        }.getOrNull()
    }

    private external fun nativeRecognize(
        bitmap: Bitmap,
        modelDirectory: String,
        targetSize: Int,
        outBounds: IntArray?,
    ): Array<String>?

    // Located recognition: each recognized text line paired with its bounds,
    // which the native call fills into a flat [l,t,r,b]*n array.
    internal fun readLocated(bitmap: Bitmap, context: Context): List<Pair<String, Rect>> {
        if (bitmap.isRecycled || !supported()) return emptyList()
        val modelDir = unpack(context) ?: return emptyList()
        // 200 lines need 800 ints, four per line.
        val maxLines = 200
        val outBounds = IntArray(maxLines * 4)
        val argb = if (bitmap.config == Bitmap.Config.ARGB_8888) bitmap
        else runCatching { bitmap.copy(Bitmap.Config.ARGB_8888, false) }.getOrNull()
            ?: return emptyList()
        val native = runCatching {
            nativeRecognize(argb, modelDir.absolutePath, targetSize(context), outBounds)
        }.onFailure { throwable ->
            L.w(TAG, "located OCR failed: ${throwable.javaClass.simpleName}")
        }.getOrNull()
        if (argb !== bitmap) argb.recycle()
        native ?: return emptyList()
        val lines = ArrayList<Pair<String, Rect>>(native.size)
        // Bounds exist for the first maxLines lines only.
        native.take(maxLines).forEachIndexed { index, line ->
            val text = line.trim().ifEmpty { return@forEachIndexed }
            lines.add(text to Rect(
                outBounds[index * 4], outBounds[index * 4 + 1],
                outBounds[index * 4 + 2], outBounds[index * 4 + 3],
            ))
        }
        return lines
    }
}
