/*
 * Saves animated images, still images and MP4 video to the shared MediaStore, and builds small
 * animated previews. source() screens a raw reference first. withSource() then copies its bytes
 * through fetch() and copy() into a cache file, which is deleted as soon as the reader callback
 * returns. Both export(ctx, source) and preview(ctx, source) sniff that file's leading bytes,
 * animation signatures first; export hands the bytes to save(), while preview copies them to a
 * second temp file that the returned Preview keeps. Failures are logged and turned into null.
 */
package com.prirafen.enhance.hooks

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Base64
import android.util.Base64InputStream
import com.prirafen.enhance.util.L
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

internal object AnimatedImageExport {
    /**
     * Nothing in this object deletes file once a Preview has been returned; sampled is true only
     * for previews built from captured frames, whose sides are at most 240 px.
     */
    class Preview(
        val file: File,
        val extension: String,
        val drawable: AnimatedImageDrawable,
        val sampled: Boolean = false,
    )

    /**
     * Result of save(): the new MediaStore row, the MIME type written to it, and whether the bytes
     * came from an animation match or a preview.
     */
    data class Export(val uri: Uri, val mime: String, val animated: Boolean)

    /**
     * 33,554,432 bytes; copy() enforces it on every streamed transfer, and source() scales it to
     * base64 text length.
     */
    private const val LIMIT = 32L shl 20 // 32 MB

    // Accepts http(s) URLs with a host and no user info, bounded base64 image data URIs and content URIs.
    fun source(raw: String): Uri? {
        val urlText = if (raw.startsWith("//")) "https:$raw" else raw
        val uri = Uri.parse(urlText)
        return when (uri.scheme) {
            "http", "https" -> uri.takeIf { !it.host.isNullOrEmpty() && uri.userInfo == null }
            "data" -> uri.takeIf {
                // Base64 turns 3 bytes into 4 characters, so the cap is about 44,739,242
                // characters; the whole prefix before the first comma must match, so
                // data:image/svg+xml;base64 or a prefix without ;base64 is rejected.
                raw.length <= LIMIT * 4 / 3 &&
                    Regex(
                        "data:image/(gif|webp|png|apng|jpeg);base64", RegexOption.IGNORE_CASE,
                    ).matches(raw.substringBefore(','))
            }
            "content" -> uri.takeIf { !it.authority.isNullOrEmpty() }
            else -> null
        }
    }

    /**
     * Returns false for a refused HTTP response or a missing content stream, while copy() limits
     * surface as exceptions for withSource() to catch.
     */
    private fun fetch(ctx: Context, source: Uri, file: File): Boolean {
        when (source.scheme) {
            "data" -> {
                // Everything after the first comma is the base64 text; Base64InputStream decodes
                // it while reading, so copy() counts decoded bytes.
                val payload = source.toString().substringAfter(',', "").toByteArray(Charsets.UTF_8)
                Base64InputStream(payload.inputStream(), Base64.DEFAULT).use { input ->
                    file.outputStream().use { copy(input, it) }
                }
                return true
            }
            "content" -> return ctx.contentResolver.openInputStream(source)
                ?.use { input -> file.outputStream().use { copy(input, it) } } != null
            else -> (URL(source.toString()).openConnection() as HttpURLConnection).run {
                // Connecting and each read may block up to 3.5 s; copy()'s 8 s deadline is checked
                // only between reads.
                connectTimeout = 3_500
                readTimeout = 3_500
                try {
                    // An unknown length reports -1 and passes here; copy() still stops the body at
                    // LIMIT.
                    if (responseCode !in 200..299 || contentLengthLong > LIMIT) return false
                    inputStream.use { input -> file.outputStream().use { copy(input, it) } }
                    return true
                } finally { disconnect() }
            }
        }
    }

    /**
     * Runs read on a fresh cache file and deletes it in finally, so read must be done with the
     * file before it returns; any exception, including copy() limits, is logged by class name and
     * yields null.
     */
    private fun <T> withSource(ctx: Context, source: Uri, read: (File) -> T?): T? = runCatching {
        val file = File.createTempFile("prirafen_anim_", ".tmp", ctx.cacheDir)
        try {
            // This label returns from withSource itself, skipping read while finally still deletes
            // the file.
            if (!fetch(ctx, source, file)) return@withSource null
            read(file)
        } finally { file.delete() }
    }.onFailure { L.w("AnimatedImage", "original unavailable: ${it.javaClass.simpleName}") }
        .getOrNull()

    // Original bytes only: animation signatures first, then still/video sniffing.
    fun export(ctx: Context, source: Uri): Export? = withSource(ctx, source) { file ->
        val animation = animationExtension(file)
        // An animated GIF, WebP or APNG keeps its animated extension, a still JPEG, PNG or WebP
        // falls back to the bounds decoder, and only then is MP4 probed; anything else ends with
        // null.
        val extension = animation ?: stillImageExtension(file)
            ?: if (isMp4Video(file)) "mp4" else return@withSource null
        // animated reflects only the signature match, so a still PNG is saved as png with animated
        // = false.
        save(ctx, extension, animated = animation != null) { FileInputStream(file).use { input -> input.copyTo(it) } }
    }

    // Encodes the captured frames into a temporary GIF preview.
    fun preview(ctx: Context, frames: ViewGifCapture.Frames): Preview? = samplePreview(ctx) { file ->
        file.outputStream().buffered().use {
            // use closes the buffered stream, flushing it, before samplePreview decodes the file.
            GifFrames.write(it, frames.width, frames.height, frames.pixels, frames.delays)
        }
    }

    /**
     * The file is deleted on any throw or non-animated result, and runCatching turns failures into
     * null.
     */
    private fun samplePreview(ctx: Context, write: (File) -> Unit): Preview? = runCatching {
        val file = File.createTempFile("prirafen_preview_", ".gif", ctx.cacheDir)
        try {
            write(file)
            // require throws IllegalArgumentException for a zero or oversized side, which reaches
            // the catch below.
            val drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file)) { _, info, _ ->
                // Reject any size beyond 240 px before allocating its pixels.
                require(info.size.width in 1..240 && info.size.height in 1..240)
            } as? AnimatedImageDrawable
            drawable?.let { Preview(file, "gif", it, sampled = true) }
        } catch (e: Throwable) {
            file.delete(); throw e
        } ?: run { file.delete(); null }
    }.onFailure { L.w("AnimatedImage", "sampled GIF unavailable: $it") }.getOrNull()

    fun preview(ctx: Context, source: Uri): Preview? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null // animation playback needs API 28+
        return withSource(ctx, source) { file ->
            val extension = animationExtension(file) ?: return@withSource null
            // The fetched file vanishes when withSource returns, so a separate copy outlives this
            // block and becomes Preview.file.
            val keep = File.createTempFile("prirafen_preview_", ".tmp", ctx.cacheDir)
            try {
                file.copyTo(keep, overwrite = true)
                val drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(keep)) { decoder, info, _ ->
                    val longest = maxOf(info.size.width, info.size.height)
                    // For a 2500×800 image, 2499 / 1024 + 1 = 3, so each side decodes at about a
                    // third; at exactly 1024 px the size is 1 and no sampling is set.
                    val sampleSize = (longest - 1) / 1024 + 1 // keep the longest side within 1024 px
                    if (sampleSize > 1) decoder.setTargetSampleSize(sampleSize)
                } as? AnimatedImageDrawable ?: run { keep.delete(); return@withSource null }
                Preview(keep, extension, drawable)
            } catch (e: Throwable) {
                keep.delete(); throw e
            }
        }
    }

    // Saves the preview's temporary file to MediaStore.
    fun export(ctx: Context, preview: Preview): Export? = runCatching {
        // The preview file is streamed unchanged and left in place; this path always saves with
        // animated = true.
        preview.file.inputStream().use { input ->
            save(ctx, preview.extension, animated = true) { input.copyTo(it) }
        }
    }.onFailure { L.w("AnimatedImage", "preview export failed: ${it.javaClass.simpleName}") }.getOrNull()

    // Inserts the entry as pending and publishes it only after every byte is written.
    private fun save(
        ctx: Context, extension: String, animated: Boolean, write: (OutputStream) -> Unit,
    ): Export? {
        val video = extension == "mp4"
        // apng keeps its .apng name but is labeled image/png; gif and webp map to image/gif and
        // image/webp.
        val mime = when (extension) {
            "jpg" -> "image/jpeg"; "apng" -> "image/png"; "mp4" -> "video/mp4"; else -> "image/$extension"
        }
        val resolver = ctx.contentResolver
        val pending = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "Prirafen_${System.currentTimeMillis()}.$extension")
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // Before API 29 neither column is set, so the row is never marked pending while it is
            // written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, if (video) "Movies/Prirafen" else "Pictures/Prirafen")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val target = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // A null insert result skips the write and returns null without throwing.
        resolver.insert(target, pending)?.let { uri ->
            return try {
                // A null stream becomes IllegalStateException so the catch removes the empty row;
                // use closes and flushes the stream before the row is published.
                checkNotNull(resolver.openOutputStream(uri)).buffered().use(write)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                }
                Export(uri, mime, animated)
            } catch (e: Exception) {
                // Delete failures are swallowed so the write error is the one rethrown to the
                // caller's runCatching.
                runCatching { resolver.delete(uri, null, null) }
                throw e
            }
        }
        return null
    }

    private fun stillImageExtension(file: File): String? {
        // Only the header is read: no bitmap is allocated, but size and MIME type are filled for a
        // recognized format.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        // An undecodable file leaves a non-positive size and yields null; GIF data never reaches
        // here because animationExtension matches it first.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        return when (options.outMimeType) {
            "image/jpeg" -> "jpg"; "image/png" -> "png"; "image/webp" -> "webp"; else -> null
        }
    }

    private fun isMp4Video(file: File): Boolean {
        // A first box whose size reads as negative or exceeds the file, whose type differs from
        // the expected value, or whose brand equals the excluded value is rejected.
        val header = RandomAccessFile(file, "r").use { input ->
            if (input.length() < 16) return@use false
            val boxSize = input.readInt().toLong()
            val boxName = input.readInt()
            val brand = input.readInt()
            boxSize >= 16 && boxSize <= input.length() && boxName == 0x66747970 && brand != 0x71742020
        }
        if (!header) return false // cheap local guard before the platform parser
        // The parser must report a video track and video/mp4; release() runs even if setDataSource
        // throws, and that exception reaches withSource.
        return MediaMetadataRetriever().run {
            try {
                setDataSource(file.absolutePath)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes" &&
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) == "video/mp4"
            } finally { release() }
        }
    }

    // Caps each transfer at LIMIT bytes and eight seconds.
    private fun copy(input: InputStream, output: OutputStream) {
        // The deadline covers the whole transfer, not each read.
        val deadline = SystemClock.elapsedRealtime() + 8_000
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val read = input.read(buffer); if (read < 0) break
            total += read
            // total is counted before writing, so a chunk that crosses LIMIT is never written;
            // check throws IllegalStateException.
            check(total <= LIMIT && SystemClock.elapsedRealtime() < deadline)
            output.write(buffer, 0, read)
        }
    }

    /**
     * Still WebP or PNG data gives null, so export falls back to other sniffing and preview gives
     * up.
     */
    internal fun animationExtension(file: File): String? = RandomAccessFile(file, "r").use { input ->
        if (input.length() < 13) return@use null
        val head = ByteArray(12).also { input.readFully(it) }
        val text = String(head, Charsets.US_ASCII)
        if (text.startsWith("GIF87a") || text.startsWith("GIF89a")) return@use "gif"
        // The next 4-byte tag and size must equal fixed values and the byte at offset 20 must have
        // bit 0x02 set; the 30-byte minimum keeps these reads inside the file.
        if (text.startsWith("RIFF") && text.endsWith("WEBP") && input.length() >= 30) {
            return@use if (
                input.readInt() == 0x56503858 && input.readInt() == 0x0A000000 &&
                input.readUnsignedByte() and 0x02 != 0
            ) "webp" else null
        }
        input.seek(0)
        // Files whose first eight bytes differ from this fixed signature are not animations.
        if (input.readLong() != -0x76AFB1B8F2F5E5F6L) return@use null
        // Each chunk is a 4-byte length, a 4-byte type, its data and a 4-byte trailer, hence next
        // adds 4 and each chunk needs at least 12 bytes.
        while (input.length() - input.filePointer >= 12) {
            // Masking reads the length as unsigned, so 0xFFFFFFFF becomes 4,294,967,295 and then
            // fails the bound below.
            val length = input.readInt().toLong() and 0xffff_ffffL
            val type = input.readInt()
            val next = input.filePointer + length + 4
            if (next > input.length()) return@use null
            if (type == 0x49444154) return@use null // APNG animation must precede pixel data
            // An 8-byte chunk of this type must start with a positive value; a value of 0 returns
            // null.
            if (type == 0x6163544c && length == 8L) return@use if (input.readInt() > 0) "apng" else null
            input.seek(next)
        }
        // Running out of whole chunks without a decision means no animation was declared.
        null
    }
}
