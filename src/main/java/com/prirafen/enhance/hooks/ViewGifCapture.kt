/*
 * Records how to read a view again whenever the system content catcher fetches a view bitmap, then
 * samples that view repeatedly to build short animated frames once the catch result reaches the
 * image-pick path. install hooks the interceptor proxy so watch can hook the fetcher class through
 * the interceptor's class loader. The fetch hooks store a Candidate for each result bundle. The
 * catch hook removes that Candidate, tags the bundle with a capture id and starts a Capture on the
 * view's handler thread. await blocks for up to 1500 ms on the latest capture's latch.
 */
package com.prirafen.enhance.hooks

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.view.View
import com.prirafen.enhance.util.L
import com.prirafen.enhance.xposed.Runtime
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

object ViewGifCapture {
    const val PICK_ID = "prirafen_enh_sampled_view"

    private const val IMAGE_PICK = "com.miui.contentextension#image_pick#image_pick_mode"
    /**
     * Holds only the most recent capture. A newer one makes older captures stop at their next step
     * and makes await ignore their ids.
     */
    @Volatile private var latest: Capture? = null
    /**
     * Keyed weakly by the fetch result bundle, so entries for bundles that are never caught fall
     * away once the bundle is collected. It is locked on itself because the fetch hooks and the
     * catch hook may run on different threads.
     */
    private val candidates = WeakHashMap<Bundle, Candidate>()
    // Set while a view is read again, so the fetch hooks skip their own calls.
    private val resampling = ThreadLocal<Boolean>()
    /**
     * Tracks the fetcher classes already hooked, so each class is hooked once even though watch
     * runs on every touch dispatch.
     */
    private val fetchers = mutableSetOf<Class<*>>()

    /**
     * Every lookup must succeed before any hook is placed, so one missing class, field or method
     * leaves the process unhooked. Each hook catches its own failure and still proceeds with the
     * original call.
     */
    fun install(api: XposedInterface, cl: ClassLoader) {
        val proxyClass = cl.cls("miui.contentcatcher.InterceptorProxy") ?: return
        val interceptorField = proxyClass.field("mInterceptor") ?: return
        val setInterceptor = proxyClass.methodsAny("setInterceptor").singleOrNull() ?: return
        val managerClass = cl.cls("miui.contentcatcher.sdk.ContentCatcherManager") ?: return
        val takeMethod = managerClass.methodsAny("onContentCatched")
            .filter { it.parameterCount == 1 }
            .singleOrNull() ?: return
        val resultField = takeMethod.parameterTypes[0].field("mResultMap") ?: return
        val dispatchMethod = proxyClass.methodsAny("dispatchTouchEvent").singleOrNull() ?: return

        api.hook(setInterceptor).intercept { chain ->
            runCatching { watch(api, chain.getArg(0)) }.onFailure { L.w("ViewGif", "AES hook unavailable: $it") }
            chain.proceed()
        }
        // Checks the current interceptor on every touch dispatch as well, which covers an
        // interceptor set before setInterceptor was hooked.
        api.hook(dispatchMethod).intercept { chain ->
            val interceptor = runCatching { interceptorField.get(chain.thisObject) }.getOrNull()
            runCatching { interceptor?.let { watch(api, it) } }
            chain.proceed()
        }
        api.hook(takeMethod).intercept { chain ->
            runCatching {
                val bundle = (resultField.get(chain.getArg(0)) as? Map<*, *>)?.get(IMAGE_PICK) as? Bundle
                val candidate = bundle?.let {
                    synchronized(candidates) { candidates.remove(it) }
                }
                // Without a matching candidate the bundle is left untagged, so there is no id to
                // await.
                if (bundle != null && candidate != null && !Runtime.retired && !bundle.getBoolean(ScreenHoldReceiver.FORCE_LOCAL)) {
                    val capture = Capture(candidate)
                    latest = capture
                    // The tag is added before sampling starts, so whoever reads the bundle can
                    // pass this id to await.
                    bundle.putString(PICK_ID, capture.id)
                    capture.start()
                }
            }.onFailure { L.w("ViewGif", "AES sample unavailable: $it") }
            chain.proceed()
        }
    }

    private fun watch(api: XposedInterface, interceptor: Any?) {
        // Only this exact interceptor class is accepted, and its class loader is the one used to
        // find the fetcher.
        if (interceptor?.javaClass?.name != "com.miui.contentcatcher.Interceptor") return
        val targetClassLoader = interceptor.javaClass.classLoader ?: return
        val fetcher = targetClassLoader.cls("com.miui.catcherpatch.ViewContentFetcher") ?: return
        synchronized(fetchers) {
            if (fetcher in fetchers) return
            val fetchMethod = fetcher.method(
                "fetchViewContent",
                View::class.java, INT, BOOL
            ) ?: return
            val webMethod = fetcher.method("fetchWebViewBitmap", View::class.java, INT)

            // Remembers how to read the view again for every result bundle that carries a view bitmap.
            fun hook(hooked: Method) {
                api.hook(hooked).intercept { chain ->
                    val result = chain.proceed()
                    if (resampling.get() != true && !Runtime.retired) {
                        runCatching {
                            val bundle = result as? Bundle
                            val view = chain.getArg(0) as? View
                            val instance = chain.thisObject
                            val depth = chain.getArg(1) as? Int
                            // Only results that actually carry a view bitmap become candidates.
                            // The view is held weakly so the candidate does not keep it alive.
                            if (bundle != null && view != null && instance != null && depth != null &&
                                bundle.getParcelable<Parcelable>("viewBitmap") != null
                            ) {
                                val forced = hooked == fetchMethod && chain.getArg(2) == true
                                synchronized(candidates) {
                                    candidates[bundle] = Candidate(WeakReference(view)) { target ->
                                        resampling.set(true)
                                        try {
                                            // The later read reuses the original instance, depth
                                            // and forced flag, so every frame is fetched the same
                                            // way as the first.
                                            val snapshot = (if (hooked == fetchMethod) hooked(instance, target, depth, forced)
                                                else hooked(instance, target, depth)) as? Bundle
                                            snapshot?.getParcelable<Parcelable>("viewBitmap") as? Bitmap
                                        } finally {
                                            // Clearing the flag in finally keeps it from sticking
                                            // on the thread if the fetch throws.
                                            resampling.remove()
                                        }
                                    }
                                }
                            }
                        }
                    }
                    result
                }
            }

            hook(fetchMethod)
            webMethod?.let { hook(it) }
            fetchers.add(fetcher)
        }
    }

    /**
     * Returns null when the id is not the latest capture, when the capture does not finish within
     * 1500 ms, or when fewer than two frames were kept. The latch also makes the result written on
     * the handler thread visible here.
     */
    fun await(id: String): Frames? {
        val capture = latest?.takeIf { it.id == id }
        return if (capture?.done?.await(1500, TimeUnit.MILLISECONDS) == true) capture.result else null
    }

    data class Frames(val width: Int, val height: Int, val pixels: List<IntArray>, val delays: List<Int>)

    private data class Candidate(
        val view: WeakReference<View>,
        val read: (View) -> Bitmap?
    )

    private class Capture(private val candidate: Candidate) : Runnable {
        val id = UUID.randomUUID().toString()
        val done = CountDownLatch(1)
        var result: Frames? = null
            private set
        private val started = SystemClock.uptimeMillis()
        private var width = 0
        private var height = 0
        private val pixels = mutableListOf<IntArray>()
        private val times = mutableListOf<Long>()

        fun start() {
            // Finishes at once with no frames if the view is gone, has no handler, or the post is
            // refused.
            if (!(candidate.view.get()?.handler?.post(this) ?: false)) finish()
        }

        override fun run() {
            val view = candidate.view.get()
            val now = SystemClock.uptimeMillis()
            // Any failed check ends sampling and keeps the frames gathered so far. Views larger
            // than 1,048,576 pixels, which is 1024 x 1024, are never read.
            if (view == null || !view.isAttachedToWindow || !view.isShown || Runtime.retired || latest != this ||
                now - started >= 1200 ||
                view.width <= 0 || view.height <= 0 || view.width.toLong() * view.height > 1_048_576
            ) return finish()
            try {
                val source = candidate.read(view)
                if (source == null || source.isRecycled) return finish()
                // Caps the longest side at 240 and never upscales. For example, 480x320 gives a
                // scale of 0.5 and a size of 240x160, while 100x50 keeps a scale of 1.
                val scale = minOf(1f, 240f / maxOf(source.width, source.height))
                val nextWidth = (source.width * scale).roundToInt().coerceAtLeast(1)
                val nextHeight = (source.height * scale).roundToInt().coerceAtLeast(1)
                // Every frame must match the first frame's size, so a size change ends sampling.
                if (width != 0 && (nextWidth != width || nextHeight != height)) return finish()
                width = nextWidth
                height = nextHeight
                val scaled = Bitmap.createScaledBitmap(source, width, height, true)
                // getPixels cannot read hardware bitmaps, so they are copied to ARGB_8888 first.
                // If the copy fails, sampling ends.
                val software = if (scaled.config == Bitmap.Config.HARDWARE) scaled.copy(Bitmap.Config.ARGB_8888, false) else scaled
                val frame = IntArray(width * height)
                try {
                    software?.getPixels(frame, 0, width, 0, 0, width, height) ?: return finish()
                } finally {
                    if (software != null && software !== scaled) software.recycle()
                    if (scaled !== source) scaled.recycle()
                }
                // The first frame is always kept. A later frame is kept only when
                // GifFrames.changed reports that it differs from the last kept frame, so an
                // unchanged span lengthens the previous frame's delay.
                if (pixels.lastOrNull()?.let { GifFrames.changed(it, frame) } != false) {
                    pixels.add(frame)
                    times.add(now)
                }
                // Keeps at most 12 frames spaced 100 ms apart, also bounded by the 1200 ms check
                // in run.
                if (pixels.size < 12 && view.handler?.postDelayed(this, 100) == true) return
                finish()
            } catch (error: Exception) {
                finish()
                L.w("ViewGif", "AES bitmap read unavailable: ${error.javaClass.simpleName}")
            }
        }

        private fun finish() {
            if (pixels.size >= 2) {
                // Each delay is the gap to the next kept frame. The last delay runs until now,
                // with a floor of 100 ms. For example, kept times 0, 100 and 250 with finish at
                // 300 give delays of 100, 150 and 100.
                val delays = times.zipWithNext { left, right -> (right - left).toInt() } +
                    (SystemClock.uptimeMillis() - times.last()).toInt().coerceAtLeast(100)
                result = Frames(width, height, pixels.toList(), delays)
            }
            // The latch is counted down on every path, including those that set no result.
            done.countDown()
        }
    }
}
