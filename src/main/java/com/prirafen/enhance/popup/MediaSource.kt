/*
 * Turns a content URI into a MediaCapture with a normalized MIME type, a display name and video or
 * animated flags, and builds a share chooser for such a capture. read returns null for URIs that
 * are not content URIs, for unreadable or zero-length sources and for any thrown failure; chooser
 * repeats the scheme check on the stored string.
 */
package com.prirafen.enhance.popup

import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns

object MediaSource {
    fun read(context: Context, uri: Uri, fallbackMime: String? = null): MediaCapture? {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT || uri.authority.isNullOrEmpty()) return null
        return runCatching {
            val resolver = context.contentResolver
            // For example, "Image/JPEG; charset=x" becomes "image/jpeg", while blank or wildcard
            // types fall back to octet-stream.
            val mime = (resolver.getType(uri) ?: fallbackMime)
                ?.substringBefore(';')?.trim()?.lowercase()
                ?.takeUnless { it.isBlank() || it.contains('*') } ?: "application/octet-stream"
            // Unreadable or empty sources are not captured
            val size = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: return null
            if (size == 0L) return null
            // Name lookup failures are caught separately, so they yield the fixed fallback name
            // instead of discarding the capture.
            val name = runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
            }.getOrNull()?.takeUnless { it.isBlank() } ?: "原文件"
            MediaCapture(
                uri = uri.toString(), mime = mime, name = name, video = mime.startsWith("video/"),
                animated = mime == "image/gif" || mime == "image/x-targa-gif",
            )
        }.getOrNull()
    }

    fun chooser(media: MediaCapture): Intent? {
        val uri = Uri.parse(media.uri)
        if (uri.scheme != ContentResolver.SCHEME_CONTENT || uri.authority.isNullOrEmpty()) return null
        return Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = media.mime
                putExtra(Intent.EXTRA_STREAM, uri)
                // The ClipData carries the URI so the read-permission flag reaches the receiving
                // app.
                clipData = ClipData.newRawUri(media.name, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            if (media.video) "分享视频" else "分享文件",
        )
    }
}
