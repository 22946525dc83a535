/*
 * Hands a selected bitmap to the scanner package's recognition activity. launch copies the image
 * and wraps it in a Binder that serves the pixels on demand. It then places the Binder in a Bundle
 * with the requested type and starts the activity in a new task. Launch failures show a toast and
 * report false to the caller.
 */
package com.prirafen.enhance.hooks

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.widget.Toast
import com.prirafen.enhance.util.L

/** Reuses Xiaomi Scanner's own recognition UI for the selected image. */
object ImageScanAction {
    /**
     * These values are sent unchanged as the bundle's "type" entry.
     */
    const val QR = 0
    const val OBJECT = 17

    fun launch(ctx: Context, code: Int, bitmap: () -> Bitmap?): Boolean {
        var image: Bitmap? = null
        return try {
            // A null or recycled source ends the call with a toast and false, without throwing.
            val source = bitmap()?.takeIf { !it.isRecycled } ?: return toast(ctx, "没有可识别的选区图片")
            // The copy is made as immutable ARGB_8888 and is recycled only if the launch fails.
            image = checkNotNull(source.copy(Bitmap.Config.ARGB_8888, false))
            val args = Bundle().apply {
                putBinder("image", ScanImage(image))
                putInt("type", code)
            }
            ctx.startActivity(Intent("miui.intent.action.screenscanner")
                .setPackage(SCANNER)
                .putExtra("detectBundle", args)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Throwable) {
            image?.recycle()
            L.w("Popup", "image action launch failed: ${e.javaClass.simpleName}")
            toast(ctx, "无法打开小米扫一扫")
        }
    }

    /**
     * Returning false lets the toast stand in as launch's own result.
     */
    private fun toast(ctx: Context, text: String): Boolean {
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()
        return false
    }

    private class ScanImage(private val bitmap: Bitmap) : Binder() {
        init { attachInterface(null, DESCRIPTOR) }

        /**
         * Only the first transaction with a reply is handled; the reply writes no exception, a 1
         * marker, then the bitmap's parcel form.
         */
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != IBinder.FIRST_CALL_TRANSACTION || reply == null) {
                return super.onTransact(code, data, reply, flags)
            }
            data.enforceInterface(DESCRIPTOR)
            reply.writeNoException()
            reply.writeInt(1)
            bitmap.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            return true
        }
    }

    private const val SCANNER = "com.xiaomi.scanner"
    private const val DESCRIPTOR = "com.xiaomi.scanner.IScannerInterface"
}
