/*
 * Registers, on the application context, a broadcast receiver for the capture action and turns
 * each broadcast carrying a uri extra into a MediaCapture stored on SheetBus.model.media. install
 * only sets a flag; register and unregister, both synchronized on this object, add and remove the
 * receiver, so register works again after unregister. isAnimated classifies mime types, and share
 * hands a capture to a chooser started in a new task.
 */
package com.prirafen.enhance.hooks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import com.prirafen.enhance.popup.MediaCapture
import com.prirafen.enhance.popup.MediaSource
import com.prirafen.enhance.popup.SheetBus
import com.prirafen.enhance.util.L
import io.github.libxposed.api.XposedInterface

/**
 * Receives captured media broadcasts and hands them to the sheet model; also
 * reads and shares captured media.
 */
object MediaCaptureHook {

    private const val ACTION = "com.prirafen.enhance.MEDIA_CAPTURED"

    @Volatile private var installed = false
    /**
     * Keeps the context the receiver was registered on so unregister uses that same one; null
     * means not registered.
     */
    private var registration: Pair<Context, BroadcastReceiver>? = null

    fun install(api: XposedInterface, cl: ClassLoader) {
        if (installed) return
        installed = true
        // The receiver itself is registered through register() on the app context.
        L.i("Media", "capture hook installed (receiver via app context)")
    }

    @Synchronized
    fun register(ctx: Context, strict: Boolean = false) {
        if (registration != null) return
        // Falls back to ctx when applicationContext is null.
        val appCtx = ctx.applicationContext ?: ctx
        try {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // A broadcast without a uri extra is ignored; other missing extras get
                    // defaults, e.g. no mime gives application/octet-stream, for which isAnimated
                    // is false.
                    val uri = intent.getStringExtra("uri") ?: return
                    val mime = intent.getStringExtra("mime") ?: "application/octet-stream"
                    val name = intent.getStringExtra("fileName") ?: "文件"
                    val video = intent.getBooleanExtra("isVideo", false)
                    L.i("Media", "captured file: $name ($mime) video=$video")
                    SheetBus.model.media = MediaCapture(uri, mime, name, video, isAnimated(mime))
                }
            }
            // From API 33 an export flag is passed; RECEIVER_NOT_EXPORTED keeps other apps from
            // delivering this action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                appCtx.registerReceiver(
                    receiver,
                    IntentFilter(ACTION),
                    Context.RECEIVER_NOT_EXPORTED
                )
            else
                appCtx.registerReceiver(receiver, IntentFilter(ACTION))
            // Set only after registerReceiver succeeds, so a failed attempt can be retried by a
            // later register call.
            registration = appCtx to receiver
            L.i("Media", "receiver registered for $ACTION")
        } catch (t: Throwable) {
            // Strict callers get the exception rethrown; others only see a warning with its class
            // name.
            if (strict) throw t
            L.w("Media", "register failed: ${t.javaClass.simpleName}")
        }
    }

    @Synchronized
    internal fun unregister() {
        registration?.let { (context, receiver) -> context.unregisterReceiver(receiver) }
        registration = null
    }

    /** Whether the mime type denotes video or an animated image format. */
    fun isAnimated(mime: String): Boolean =
        mime.startsWith("video/") || mime == "image/gif" || mime == "image/webp"
            || mime == "image/apng" || mime == "image/x-targa-gif"

    /** Reads a capture from a host-provided uri. */
    internal fun fromHostSource(context: Context, uri: Uri): MediaCapture? = MediaSource.read(context, uri)

    /** Opens the share chooser for the capture in a new task. */
    fun share(context: Context, media: MediaCapture) {
        // Nothing is shared when MediaSource yields no chooser.
        val chooser = MediaSource.chooser(media) ?: return
        // NEW_TASK lets a non-activity context start the chooser.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(chooser)
        } catch (t: Throwable) {
            L.w("Media", "share failed: ${t.javaClass.simpleName}")
        }
    }
}
