// Stands in for the portal's image saver (com.miui.contentextension.utils.SaveImageUtils).
package com.miui.contentextension.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore
import com.miui.contentextension.services.TextContentExtensionService

/**
 * Saves TextContentExtensionService.bitmap as PNG; width and height are only stored, not applied.
 */
object SaveImageUtils {
    // Saves the service's current image to the gallery.
    @JvmStatic fun saveNormalImage(context: Context, width: Int, height: Int) {
        val bitmap = TextContentExtensionService.bitmap ?: return
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.WIDTH, width)
            put(MediaStore.Images.Media.HEIGHT, height)
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
        context.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
