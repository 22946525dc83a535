// Stands in for the phone's scanner (com.xiaomi.scanner): takes the screen-scan intent and reads the image through its Binder.
package com.xiaomi.scanner

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel

class ScreenScannerActivity : Activity() {
    @JvmField var type = -1
    @JvmField var image: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = intent.getBundleExtra("detectBundle") ?: return
        type = args.getInt("type")
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken("com.xiaomi.scanner.IScannerInterface")
            args.getBinder("image")?.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)
            reply.readException()
            if (reply.readInt() != 0) image = Bitmap.CREATOR.createFromParcel(reply)
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
