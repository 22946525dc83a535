/*
 * Routes the host's text and image pick callbacks through local OCR when the host's own capture
 * finds no text, then feeds the text, selection rect or image frame back into the host's floating
 * windows. install() looks up the host members by reflection and hooks onPickText, both pick
 * tasks, showMainFloatView, destroyFloatView and the host OCR wrapper. OCR runs on a worker
 * thread, and results come back through UI.post, where they are checked again against the current
 * request and window before use. The hooks share ready and imageFrame: submit's posted results set
 * them, showMainFloatView and applyImageFrame consume them, and destroyFloatView and retire clear
 * them.
 */
package com.prirafen.enhance.hooks

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import com.prirafen.enhance.config.Config
import com.prirafen.enhance.copydirect.repairOcrShareUrl
import com.prirafen.enhance.ocr.OcrEngine
import com.prirafen.enhance.ocr.OcrEngines
import com.prirafen.enhance.ocr.OcrRegistry
import com.prirafen.enhance.ocr.PPOcrEngine
import com.prirafen.enhance.util.L
import com.prirafen.enhance.xposed.HostWorkers
import com.prirafen.enhance.xposed.Runtime
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Routes Xiaomi's text and image pick callbacks through local OCR; the app's own engine is used when enabled. */
object OcrFallbackHook {
  private const val OCR_UTIL = "com.xiaomi.taiyi.api.ocr.OcrAbility"
  private const val OCR_WRAPPER = "com.miui.contentextension.utils.ContentExtentionOcrUtils"
  private const val SVC = "com.miui.contentextension.services.TextContentExtensionService"
  /**
   * OCR and bitmap cropping run on this worker; any result that touches views or host statics is
   * posted to UI, the main-thread handler.
   */
  private val worker = HostWorkers.Worker()
  private val UI = Handler(Looper.getMainLooper())
  /**
   * Pending text selection keyed by the main float window it was computed for. The
   * showMainFloatView hook reads it and clears it on every call, and uses it only when the window
   * matches.
   */
  private var ready: Pair<Any, Selection>? = null
  /**
   * Pending image rect for a forced pick that found no text; its initial field is filled by the
   * showMainFloatView hook and the whole frame is consumed by that hook or by applyImageFrame.
   */
  private var imageFrame: ImageFrame? = null
  /**
   * Lazy holder installed by resetLocalOcr; kept only so hasPendingReset can poll whether it has
   * been built yet.
   */
  private var resetDelegate: Any? = null

  /** True while a requested local-engine re-init has not finished. */
  internal fun hasPendingReset(): Boolean {
    val delegate = resetDelegate ?: return false
    // Anything other than a true answer from isInitialized counts as still pending, so the reset
    // reads as pending until something first reads the lazy.
    return delegate.callNoArgs("isInitialized") != true
  }

  /**
   * Drops callbacks already queued on UI and forgets all pending state, so later hooks start with
   * no selection, frame or reset.
   */
  internal fun retire() {
    UI.removeCallbacksAndMessages(null)
    resetDelegate = null
    ready = null
    imageFrame = null
  }

  /** Replaces the host OCR wrapper's lazy singleton so the next access builds a fresh engine. */
  fun resetLocalOcr(cl: ClassLoader) {
    runCatching {
      val wrapperCls = cl.cls(OCR_WRAPPER) ?: return
      // Matched by substring on both parts of the name, which fits the backing field a Kotlin
      // by-lazy property gets; if no field matches, nothing is changed.
      val delegateField = wrapperCls.declaredFields.firstOrNull { it.name.contains("INSTANCE") && it.name.contains("delegate") }
      if (delegateField == null) { L.w("Ocr", "INSTANCE\$delegate field missing"); return }
      delegateField.isAccessible = true
      val old = delegateField.get(null)
      val lazyCls = cl.cls("kotlin.LazyKt") ?: return
      val function0Cls = cl.cls("kotlin.jvm.functions.Function0") ?: return
      // The proxy answers only invoke, where it builds a new wrapper through the private no-arg
      // constructor; every other method returns null.
      val factory = Proxy.newProxyInstance(function0Cls.classLoader, arrayOf(function0Cls)) { _, m, _ -> if (m.name == "invoke") wrapperCls.getDeclaredConstructor().apply { isAccessible = true }.newInstance() else null }
      // The lazy(Function0) overload is picked by its single Function0 parameter, and the proxy is
      // passed through the host's own LazyKt so the result has the host's Lazy type.
      val lazy = lazyCls.methods.firstOrNull { it.name == "lazy" && it.parameterTypes.size == 1 && it.parameterTypes[0] == function0Cls } ?: return
      val created = lazy.invoke(null, factory)
      delegateField.set(null, created)
      // Remembering the new lazy lets hasPendingReset report the reset until the first access
      // builds the engine.
      resetDelegate = created
      val manager = cl.cls("com.xiaomi.taiyi.sdk.core.AIManager") ?: return
      // Every static field that holds a MutableMap is cleared; other fields fail the cast and are
      // skipped, and each field has its own runCatching, so one failure does not stop the rest.
      manager.declaredFields.filter { Modifier.isStatic(it.modifiers) }.forEach { field ->
        runCatching { field.isAccessible = true; (field.get(null) as? MutableMap<*, *>)?.clear() }
      }
      L.i("Ocr", "local OCR engine reset (old=${old.javaClass.simpleName})")
    }.onFailure { L.w("Ocr", "resetLocalOcr failed: $it") }
  }

  /** Moves the open selector to the pending image frame once its initial rect is known. */
  fun applyImageFrame(cl: ClassLoader, window: Any, card: Any) {
    // Works only for a frame queued for this exact window, and only after the showMainFloatView
    // hook has recorded the initial picked rect.
    val frame = imageFrame?.takeIf { it.window === window } ?: return
    val initial = frame.initial ?: return
    // The frame is cleared before it is applied, so it is used at most once even when applyFrame
    // returns false.
    imageFrame = null
    applyFrame(cl, window, card, initial, frame.rect)
  }

  /** Replaces mPickedRect while it still equals the initial frame, then refreshes the card's image. */
  internal fun applyFrame(cl: ClassLoader, window: Any, card: Any, initial: Rect, bounds: Rect): Boolean = runCatching {
    val picked = window.fieldDeep("mPickedRect") ?: return@runCatching false
    // Rect equality compares coordinates, so any change the user made to the selector since
    // initial was recorded leaves it alone.
    if (picked.get(window) != initial) return@runCatching false
    val view = window.fieldDeep("mScreenshotView")?.get(window) as? View ?: return@runCatching false
    val shapes = window.fieldDeep("mShapeFactory")?.get(window) ?: return@runCatching false
    val shot = window.fieldDeep("mScreenShot")?.get(window) as? Bitmap ?: return@runCatching false
    if (shot.isRecycled) return@runCatching false
    val notify = shapes.javaClass.methodAny("notifyShapeChanged") ?: return@runCatching false
    val crop = shapes.javaClass.method("getPartialBitmap", Bitmap::class.java) ?: return@runCatching false
    val svc = cl.cls(SVC)?.method("setBitmap", Bitmap::class.java) ?: return@runCatching false
    val paint = card.javaClass.method("doRefreshImage", BOOL, BOOL) ?: return@runCatching false
    // The copy keeps the stored rect apart from the caller's bounds object.
    val frame = Rect(bounds)
    // The shape is notified before cropping because getPartialBitmap cuts the screenshot using the
    // shape just set.
    notify.invoke(shapes, frame, view)
    val updated = crop.invoke(shapes, shot) as? Bitmap
    // Restore the native selector shape if its crop API rejects the frame.
    if (updated == null) { notify.invoke(shapes, initial, view); return@runCatching false }
    // The rect is stored only after a crop succeeds; then the service's static bitmap is set, the
    // card image is redrawn with both flags false, and the view is invalidated. Any reflection
    // failure on the way logs and returns false.
    picked.set(window, frame); svc.invoke(null, updated); paint.invoke(card, false, false); view.invalidate(); true
  }.onFailure { L.w("Ocr", "frame update unavailable: ${it.javaClass.simpleName}") }.getOrDefault(false)

  /**
   * Resolves the host members before hooking. A missing required member makes it return early, but
   * the OCR wrapper hook is installed before sIsTextMode and isTextMode are looked up, and
   * splashFloat, ocr and the recognize-button method are optional.
   */
  fun install(api: XposedInterface, cl: ClassLoader) {
    val service = cl.cls(SVC) ?: return
    val fallback = service.methodAny("onPickText") ?: return
    val pick = service.methodAny("startPickImageTask") ?: return
    val meta = service.method("parseTouchPointsAndViewRect", Bundle::class.java) ?: return
    // initPresentationType is looked up with the same parameter type as onPickText's first
    // parameter, since both take the same request object.
    val route = service.method("initPresentationType", fallback.parameterTypes[0]) ?: return
    val utils = cl.cls("com.miui.contentextension.utils.Utilities") ?: return
    val top = utils.method("getTopActivity", Context::class.java) ?: return
    val recommend = cl.cls("com.miui.contentextension.data.recognition.TextRecommendationUtils") ?: return
    val segment = recommend.method("getTextSegmentResponse",
      Context::class.java, String::class.java, BOOL) ?: return
    val catcherResult = service.field("mCatcherResult") ?: return
    val content = service.field("sContent") ?: return
    val mainFloat = service.field("mMainFloatView") ?: return
    val splashFloat = service.field("mSplashFloatView")
    val finished = service.field("sIsTaskFinished") ?: return
    val mainShown = service.field("sIsMainFloatViewShowing") ?: return
    val showMain = service.method("showMainFloatView", BOOL) ?: return
    val pickText = service.method("startPickTextTask") ?: return
    // Let the app's own engine answer the host OCR wrapper when it produces text.
    val ocr = cl.cls(OCR_WRAPPER)?.method("getOcrResult", Bitmap::class.java)
    // The Pair constructor comes from the host's class loader, so the replacement value has the
    // type the host's callers cast to.
    val pair = if (ocr != null) cl.cls("kotlin.Pair")?.getConstructor(Any::class.java, Any::class.java) else null
    if (ocr != null && pair != null) {
      // When the app engine reads text, the host OCR is skipped and Pair(true, text) is returned;
      // on a null bitmap, a missing context or no text, the host call proceeds unchanged.
      api.hook(ocr).intercept { chain ->
        val bitmap = chain.getArg(0) as? Bitmap
        val ctx = Runtime.ctx()
        val text = if (bitmap != null && ctx != null) engineText(bitmap, ctx) else null
        if (text != null) pair.newInstance(true, text) else chain.proceed()
      }
    }
    val localMode = service.field("sIsTextMode") ?: return
    val textMode = service.method("isTextMode") ?: return
    val buttons = cl.cls("com.miui.contentextension.text.floatview.PrirafenSplashFloatView")
      ?.methodAny("showRecognizeFloatView")
    // Splash view whose recognize buttons are held back while local OCR runs, and whether they were requested meanwhile.
    var pendingSplash: Any? = null
    var splashDeferred = false
    fun isTextMode(): Boolean = textMode.invoke(null) == true
    // A show call on the deferred splash is swallowed and only recorded; submit's finally block
    // replays it once local OCR is done.
    if (buttons != null) api.hook(buttons).intercept { chain ->
      if (pendingSplash != null && chain.thisObject === pendingSplash) {
        splashDeferred = true
        null
      } else chain.proceed()
    }
    // ready is taken and cleared before anything else, so a selection is offered to at most one
    // show call even when applying it fails.
    api.hook(showMain).intercept { chain ->
      val self = chain.thisObject
      val cached = ready
      ready = null
      runCatching {
        val main = mainFloat.get(self) ?: return@runCatching
        // A cached selection counts only for the same main window instance it was computed for.
        val selection = cached?.takeIf { it.first === main }?.second
        val frame = imageFrame?.takeIf { it.window === main }
        if (selection == null && frame == null) return@runCatching
        val picked = main.fieldDeep("mPickedRect") ?: return@runCatching
        // Hiding the card prefers the image frame; otherwise the text selection owns the picked rect.
        val imageFirst = chain.arg(0) == false && frame != null
        val rect = if (imageFirst) frame?.rect else selection?.rect
        if (rect != null) picked.set(main, Rect(rect))
        // When the text selection wins and a frame is waiting, the rect now in place is copied as
        // frame.initial, so applyImageFrame later replaces it only if the user has not moved it.
        if (imageFirst) imageFrame = null else if (frame != null) frame.initial = (picked.get(main) as? Rect)?.let { Rect(it) }
        // Only a show with true and a selection that has text publishes it as sContent and starts
        // segmentation for it.
        if (chain.arg(0) == true && selection?.text != null) {
          (self.selfCtx() ?: Runtime.ctx())
            ?.also { content.set(null, selection.text); segment.invoke(null, it, selection.text, true) }
        }
      }.onFailure { L.w("Ocr", "apply local selection failed: ${it.javaClass.simpleName}") }
      chain.proceed()
    }
    // Tearing down the float view clears the deferred splash and both pending results, so nothing
    // is carried over to the next capture.
    service.methodAny("destroyFloatView")?.let { destroy ->
      api.hook(destroy).intercept { chain ->
        pendingSplash = null
        splashDeferred = false
        ready = null
        imageFrame = null
        chain.proceed()
      }
    }
    api.hook(fallback).intercept { chain ->
      val arg = chain.arg(0)
      // Runs before proceed, so the host already sees the emptied label and the forced-local flag;
      // any failure counts as no rewrite.
      val suppressDouyin = runCatching { arg != null && arg.discardDouyinPlaybackLabel() }
        .onFailure { L.w("Ocr", "playback label filter unavailable: ${it.javaClass.simpleName}") }.getOrDefault(false)
      val handled = chain.proceed()
      runCatching {
        val self = chain.thisObject ?: return@runCatching
        val request = arg ?: return@runCatching
        // Continues only for a text pick with no viewContent, and, unless the label was just
        // discarded, only when touch points are present.
        val textPick = request.pickBundle("text_pick", "pick_mode") ?: return@runCatching
        if (!textPick.getString("viewContent").isNullOrBlank()) return@runCatching
        if (!suppressDouyin && textPick.getParcelableArray("touch_points").isNullOrEmpty()) return@runCatching
        if ((content.get(null) as? String).isNullOrBlank()) {
          // Open an empty text bubble after the native transition has settled.
          UI.post { runCatching {
            // Checked again when the post runs: the module is not retired, the same request is
            // still current, and the host has marked the task finished.
            if (Runtime.retired || catcherResult.get(null) !== request || !finished.getBoolean(null)) return@runCatching
            if ((content.get(null) as? String).isNullOrBlank() && route.invoke(self, request) == true) {
              meta.invoke(self, textPick)
              // For a forced-local pick, both static bitmaps on the service are set to null before
              // the image task starts.
              if (textPick.getBoolean(ScreenHoldReceiver.FORCE_LOCAL)) {
                service.method("setBitmap", Bitmap::class.java)?.invoke(null, null)
                service.method("setBackupBitmap", Bitmap::class.java)?.invoke(null, null)
              }
              // startPickImageTask is itself hooked below, so this call also reaches submit for
              // the same request.
              pick.invoke(self)
            }
          }.onFailure { L.w("Ocr", "empty text bubble unavailable: ${it.javaClass.simpleName}") } }
        }
      }.onFailure { L.w("Ocr", "text pick unavailable: ${it.javaClass.simpleName}") }
      handled
    }

    // Runs after the host's pick task for one request: either OCR of the picked image, or OCR
    // around the touch points to build a text selection or, for forced picks, an image frame.
    fun submit(self: Any, request: Any, bundle: Bundle, window: Any) {
      if (Runtime.retired) return
      val forceLocal = bundle.getBoolean(ScreenHoldReceiver.FORCE_LOCAL)
      // A forced pick gives way as soon as the native capture has produced text.
      if (forceLocal && !(content.get(null) as? String).isNullOrBlank()) {
        L.d("ScreenHold", "forced pick yielded to native text capture")
        return
      }
      // The pick counts as an image when the bundle holds a bitmap entry or a non-blank image URL.
      val hadImage = bundle.containsKey("viewBitmap") || !bundle.getString("imgUrl").isNullOrBlank()
      val shot = window.fieldDeep("mScreenShot")?.get(window) as? Bitmap
      val ctx = self.selfCtx() ?: Runtime.ctx() ?: return
      val pkg = request.callNoArgs("getInjectorToken")?.callNoArgs("getPkgName") as? String ?: return
      // Only act while the requesting app is still in front.
      val injector = top.invoke(null, ctx) as? ComponentName
      // The top activity is read through the host's Utilities; work stops when it is missing or
      // belongs to another package.
      if (injector == null || injector.packageName != pkg) return
      val touch = touchPoints(request, bundle)
      val nativeText = isTextMode() && !(content.get(null) as? String).isNullOrBlank()
      // Example: no image and native text with two touches allows selection; with one touch it
      // does not; any image pick never allows it.
      val allowTextSelection = !hadImage && (!nativeText || touch.size == 2)
      if (allowTextSelection && !nativeText && shot != null && touch.isNotEmpty()) {
        // A rough frame around the touches is stored at once, so a show before OCR ends still gets
        // a rect; later results may replace it.
        touchFrame(ctx, shot, touch)?.let { ready = window to Selection(null, it) }
      }
      // A forced text pick with no touch points has nothing to locate, so it stops here.
      if (forceLocal && !hadImage && touch.isEmpty()) return

      fun enqueuePictureText(picture: Bitmap, frame: Rect? = null) {
        worker.execute {
          // Skipped when a newer request has replaced this one or the bitmap was recycled while
          // waiting in the queue.
          if (catcherResult.get(null) !== request || picture.isRecycled) return@execute
          var owned: Bitmap? = null
          val text = try {
            var image = picture
            val crop = frame?.let { Rect(it) }
            if (crop != null) {
              // intersect clips the crop to the bitmap in place; a crop entirely outside it ends
              // the task.
              if (!crop.intersect(0, 0, picture.width, picture.height)) return@execute
              image = Bitmap.createBitmap(picture, crop.left, crop.top, crop.width(), crop.height())
              // createBitmap can hand back the source itself, so only a distinct copy is marked
              // owned and recycled in finally, never the screenshot.
              if (image !== picture) owned = image
            }
            readDisplayedImage(image, ctx, cl)
          } catch (e: Exception) {
            L.w("Ocr", "picture bubble OCR: ${e.javaClass.simpleName}")
            return@execute
          } finally {
            owned?.recycle()
          }
          // The text reaches the splash bubble only while the request, window and top activity are
          // unchanged, the task is not finished and the main float view is not showing.
          if (text.isNotBlank()) UI.post {
            if (catcherResult.get(null) === request && mainFloat.get(self) === window && !finished.getBoolean(null) &&
              !mainShown.getBoolean(null) && top.invoke(null, ctx) == injector && splashFloat != null) {
              splashFloat.get(self)?.let { CopyDirectBubbleHook.onOcrText(it, text, null) }
            }
          }
        }
      }

      // Image source order: the bundle's bitmap, then the service's static bitmap, then the
      // screenshot cropped to view_rect; with none of these nothing is enqueued.
      if (hadImage) {
        val picture = bundle.getParcelable<Parcelable>("viewBitmap") as? Bitmap
          ?: service.method("getBitmap")?.invoke(null) as? Bitmap
        if (picture != null && !picture.isRecycled) {
          enqueuePictureText(picture)
          return
        }
        if (shot != null) {
          val viewRect = bundle.getParcelable<Parcelable>("view_rect") as? Rect
          if (viewRect != null) {
            enqueuePictureText(shot, Rect(viewRect))
            return
          }
        }
      } else if (!nativeText && shot != null) {
        // Only forced picks hold back the recognize buttons; splashDeferred is reset so only a
        // show requested during this run is replayed.
        val splash = if (forceLocal && splashFloat != null) splashFloat.get(self) else null
        if (splash != null) {
          pendingSplash = splash
          splashDeferred = false
        }
        worker.execute {
          var owned: Bitmap? = null
          try {
            if (catcherResult.get(null) !== request || shot.isRecycled) return@execute
            val full = Rect(0, 0, shot.width, shot.height)
            // Example: density 2.75 gives a margin of 264 px.
            val margin = (96f * ctx.resources.displayMetrics.density).roundToInt()
            // A forced pick reads only the band around the touch rows.
            val crop = if (forceLocal) {
              // Example: touches at y 1000 and 1040 with a 264 px margin read rows 736 to 1304
              // across the full width, clipped to the screenshot; an empty band ends the task.
              Rect(0, (floor(touch.minOf { it.y }).toInt() - margin).coerceAtLeast(0), shot.width,
                (ceil(touch.maxOf { it.y }).toInt() + margin).coerceAtMost(shot.height)).takeIf { !it.isEmpty }
                ?: return@execute
            } else full
            val image = if (crop != full) Bitmap.createBitmap(shot, crop.left, crop.top, crop.width(), crop.height()) else shot
            owned = if (image !== shot) image else null
            // Located lines come only from a forced pick with PPOcrEngine active; their bounds are
            // shifted by the crop origin back into screenshot coordinates.
            val located: List<Selection> = if (forceLocal && activeEngine(ctx) === PPOcrEngine) {
              PPOcrEngine.readLocated(image, ctx).map { (line, bounds) ->
                Selection(line, Rect(bounds).apply { offset(crop.left, crop.top) })
              }
            } else emptyList()
            val density = ctx.resources.displayMetrics.density
            // Engine lines are searched strictly with a 4 dp reach, which is 12 px at density 3.
            var selection = if (located.isNotEmpty()) selectTextBlock(located, touch, 4f * density, true) else null
            // Host OCR runs only when the engine found no selection; its result is also used for
            // the plain-text fallback below.
            val result = if (selection == null) systemOcr(image, ctx, cl) else null
            if (selection == null) {
              selection = if (result != null && allowTextSelection && touch.isNotEmpty())
                // Forced picks search strictly within 4 dp; other picks search loosely within 32
                // dp.
                recognizeNear(result, ctx, crop, touch, if (forceLocal) 4 else 32, forceLocal) else null
            }
            if (forceLocal && selection != null) {
              val grown = Rect(selection.rect)
              // A negative inset grows the rect, e.g. by 6 px on each side at density 3, then
              // clips it to the screenshot.
              val inset = -(2f * ctx.resources.displayMetrics.density).roundToInt()
              grown.inset(inset, inset)
              grown.intersect(full)
              selection = Selection(selection.text, grown)
            }
            // A forced pick with no text falls back to the image frame around the touches, else to
            // a compact touch frame.
            val frame = if (forceLocal && selection == null)
              findImageFrame(shot, touch) ?: touchFrame(ctx, shot, touch, true) else null
            // Non-forced picks with no selection and no native text still deliver the whole host
            // OCR text; forced picks with no selection deliver none.
            val text = selection?.text ?: if (!forceLocal && !nativeText) parseOcrText(result) else ""
            // A stable val copy of the var selection for the posted lambda.
            val chosen = selection
            UI.post {
              runCatching {
                // Checked again on the main thread: same request, same top activity, same window,
                // task not finished.
                if (catcherResult.get(null) !== request || top.invoke(null, ctx) != injector ||
                  mainFloat.get(self) !== window || finished.getBoolean(null)) return@runCatching
                if (frame != null) {
                  // Before the main view shows, the frame is queued for the show hook and its
                  // picture is read; once shown, PopupHook applies it directly. Both paths clear
                  // local text mode.
                  if (!mainShown.getBoolean(null)) {
                    localMode.setBoolean(null, false)
                    ready = null
                    imageFrame = ImageFrame(window, frame)
                    enqueuePictureText(shot, frame)
                  } else {
                    localMode.setBoolean(null, false)
                    PopupHook.applyInitialPicture(cl, window, frame)
                  }
                } else {
                  // A selection either waits in ready for the show hook or, when the main view is
                  // already visible, is applied directly through PopupHook.
                  if (chosen != null) {
                    if (forceLocal) localMode.setBoolean(null, true)
                    if (!mainShown.getBoolean(null)) ready = window to chosen
                    else PopupHook.applyInitialText(cl, window, chosen.rect, text)
                  }
                  if (text.isNotBlank() && splashFloat != null) {
                    splashFloat.get(self)?.let { CopyDirectBubbleHook.onOcrText(it, text, if (!nativeText) text else null) }
                  }
                }
              }.onFailure { L.w("Ocr", "local selection expired: ${it.javaClass.simpleName}") }
            }
          } catch (e: Exception) {
            // Reflection wraps host failures in InvocationTargetException, so the cause's class
            // name is logged when there is one.
            L.w("Ocr", "local selection failed: ${e.cause?.javaClass?.simpleName ?: e.javaClass.simpleName}")
          } finally {
            owned?.recycle()
            // Release the held-back recognize buttons once local OCR is done.
            if (splash != null) UI.post {
              if (pendingSplash === splash) {
                pendingSplash = null
                if (splashDeferred && catcherResult.get(null) === request && splashFloat?.get(self) === splash &&
                  !finished.getBoolean(null) && buttons != null) buttons.invoke(splash)
                splashDeferred = false
              }
            }
          }
        }
      }
    }

    // The same hook serves both pick tasks; each entry pairs a callback with its params key and
    // the older mode key.
    listOf(
      Triple(pick, "image_pick", "image_pick_mode"),
      Triple(pickText, "text_pick", "pick_mode"),
    )
      .forEach { (callback, newKey, oldKey) ->
        api.hook(callback).intercept { chain ->
          val request = catcherResult.get(null)
          val handled = chain.proceed()
          runCatching {
            val self = chain.thisObject ?: return@runCatching
            val window = mainFloat.get(self)
            if (window == null || request == null) return@runCatching
            // An image pick in text mode uses its own bundle only when it carries an image;
            // otherwise the text pick's bundle is used, then its own.
            val picked = if (callback == pick && isTextMode()) {
              // An image pick in text mode falls back to the text bundle unless it carries an image.
              val own = request.pickBundle(newKey, oldKey)
              if (own != null && (own.containsKey("viewBitmap") || !own.getString("imgUrl").isNullOrBlank())) {
                request.pickBundle(newKey, oldKey)
              } else request.pickBundle("text_pick", "pick_mode") ?: request.pickBundle(newKey, oldKey)
            } else request.pickBundle(newKey, oldKey)
            // A text pick that already produced native content needs no local OCR.
            if (callback == pickText && !(content.get(null) as? String).isNullOrBlank()) return@runCatching
            // An empty bundle still lets submit fall back to the request's coordinate property.
            submit(self, request, picked ?: Bundle(), window)
          }.onFailure { L.w("Ocr", "pick OCR unavailable: ${it.javaClass.simpleName}") }
          handled
        }
      }
    L.i("Ocr", "bubble-first local OCR hooks installed")
  }

  /** Bounds of the picked image: the view rect when present, else a frame found around the touch points. */
  internal fun nativeImageBounds(window: Any, pick: Any, bundle: Bundle, ctx: Context): Rect? {
    val shot = window.fieldDeep("mScreenShot")?.get(window) as? Bitmap ?: return null
    if (shot.isRecycled) return null
    val full = Rect(0, 0, shot.width, shot.height)
    (bundle.getParcelable<Parcelable>("view_rect") as? Rect)?.let { Rect(it) }
      ?.takeIf { it.intersect(full) }?.let { return it }
    val points = touchPoints(pick, bundle)
      .filter { it.x >= 0f && it.x < shot.width && it.y >= 0f && it.y < shot.height }
    if (points.isEmpty()) return null
    // A pick that carries its own bitmap is searched with irregular set.
    return findImageFrame(shot, points, bundle.containsKey("viewBitmap")) ?: touchFrame(ctx, shot, points, true)
  }

  /** Searches a downsampled screenshot for the image frame containing all touch points. */
  private fun findImageFrame(shot: Bitmap, points: List<PointF>, irregular: Boolean = false): Rect? {
    if (shot.isRecycled) return null
    if (points.any { it.x < 0f || it.y < 0f || it.x >= shot.width || it.y >= shot.height }) return null
    // Example: a 1080x2400 shot gives step (2400+479)/480 = 5 and a 216x480 grid.
    val step = ((max(shot.width, shot.height) + 479) / 480).coerceAtLeast(1)
    val width = shot.width / step
    val height = shot.height / step
    // Below 16 cells on either side the grid is too coarse, so no frame is returned.
    if (width < 16 || height < 16) return null
    val pixels = IntArray(width * height)
    val row = IntArray(shot.width)
    for (y in 0 until height) {
      // One full source row is read per sampled row and every step-th pixel is kept, so the grid
      // samples without averaging.
      shot.getPixels(row, 0, shot.width, 0, y * step, shot.width, 1)
      for (x in 0 until width) pixels[y * width + x] = row[x * step]
    }
    val frame = ImageBounds.find(pixels, width, height,
      points.map { it.x.toInt() / step to it.y.toInt() / step }, irregular) ?: return null
    // Grid bounds are scaled back by step and clamped, e.g. right 216 at step 5 becomes min(1080,
    // 1080).
    return Rect(frame.left * step, frame.top * step,
      min(shot.width, frame.right * step), min(shot.height, frame.bottom * step))
  }

  /** Rewrites a Douyin playback button label into an empty pick that is forced to local OCR. */
  private fun Any.discardDouyinPlaybackLabel(): Boolean {
    val pkg = callNoArgs("getInjectorToken")?.callNoArgs("getPkgName") as? String
    // pick_mode may hold a Bundle or a bare CharSequence, so both are read as the label.
    val entry = javaClass.getMethod("getParams", String::class.java).invoke(this, "text_pick") as? Map<*, *>
    val result = entry?.get("pick_mode")
    val text = if (result is Bundle) result.getCharSequence("viewContent") else result as? CharSequence
    if (!isDouyinPlaybackLabel(pkg, text)) return false
    // A copy is written back through addContent, so the original bundle is not changed; a bare
    // label gets a new bundle.
    val bundle = (result as? Bundle)?.let { Bundle(it) } ?: Bundle()
    javaClass.getMethod("addContent", String::class.java, String::class.java, Any::class.java).invoke(
      this, "text_pick", "pick_mode", bundle.apply {
        putString("viewContent", "")
        remove("view_rect")
        putBoolean(ScreenHoldReceiver.FORCE_LOCAL, true)
      })
    L.d("Ocr", "discarded Douyin playback control label")
    return true
  }

  private fun isDouyinPlaybackLabel(pkg: String?, label: CharSequence?): Boolean {
    // Matches only the two package names checked here; the label is compared with whitespace
    // removed and full-width commas made ASCII.
    if (pkg != "com.ss.android.ugc.aweme" && pkg != "com.ss.android.ugc.aweme.yyds") return false
    return label?.toString()?.filterNot { it.isWhitespace() }?.replace('，', ',') in setOf(
      "播放视频,按钮", "暂停视频,按钮", "继续播放,按钮", "暂停播放,按钮",
    )
  }

  /** Reads the bundle stored under [oldKey] in the pick's [newKey] params. */
  private fun Any.pickBundle(newKey: String, oldKey: String): Bundle? {
    // Null when the params map is missing or the value under oldKey is not a Bundle.
    return (javaClass.getMethod("getParams", String::class.java).invoke(this, newKey) as? Map<*, *>)?.get(oldKey) as? Bundle
  }

  /** The app's own OCR engine, when the user enabled it. */
  private fun activeEngine(ctx: Context): OcrEngine? {
    // Off unless the PP_OCR setting is on; the registry is installed before the engine is looked
    // up by its configured name.
    if (!Config.get(ctx, Config.PP_OCR)) return null
    OcrRegistry.install(); return OcrEngines.active(ctx, Config.globalString(ctx, Config.OCR_ENGINE))
  }

  /** Trimmed engine text, or null when no engine is active, it fails, or it reads nothing. */
  private fun engineText(bitmap: Bitmap, ctx: Context): String? {
    val engine = activeEngine(ctx) ?: return null
    // Engine failures become null; lines are trimmed, blank ones dropped, joined by newlines and
    // URL-repaired, and a blank result becomes null so callers fall back to host OCR.
    return runCatching { engine.read(bitmap, ctx) }.getOrNull()
      ?.map { it.trim() }?.filter { it.isNotBlank() }?.joinToString("\n")?.repairOcrShareUrl()?.takeIf { it.isNotBlank() }
  }

  /** Reads Xiaomi OCR's result by field name, falling back to joined line texts when the total is blank. */
  private fun parseOcrText(result: Any?): String {
    // A null result or missing fields yield an empty string; line texts are read in paragraph
    // order.
    val total = (result?.value("total_text") as? String).orEmpty()
    val text = if (total.isBlank()) {
      (result?.value("paragraphs") as? Array<*>)?.flatMap {
        (it?.value("lines") as? Array<*>)?.mapNotNull { line -> line?.value("line_text") as? String }.orEmpty()
      }?.joinToString("\n").orEmpty()
    } else total
    return text.repairOcrShareUrl()
  }

  /** Reads the image with the selected app engine, falling back to the host OCR. */
  internal fun readDisplayedImage(bitmap: Bitmap, ctx: Context, cl: ClassLoader): String =
    engineText(bitmap, ctx) ?: parseOcrText(systemOcr(bitmap, ctx, cl))

  /**
   * A new OcrAbility is built for each call, and any failure, including a missing class, gives
   * null.
   */
  private fun systemOcr(bitmap: Bitmap, ctx: Context, cl: ClassLoader): Any? = runCatching {
    val util = cl.cls(OCR_UTIL) ?: return@runCatching null
    val instance = util.getConstructor(Context::class.java).newInstance(ctx)
    util.getMethod("doOCR", Bitmap::class.java).invoke(instance, bitmap)
  }.getOrNull()

  /** Frames the touch points with a density-scaled margin, clipped to the screenshot. */
  private fun touchFrame(ctx: Context, shot: Bitmap, points: List<PointF>, compact: Boolean = false): Rect? {
    if (shot.isRecycled) return null
    val density = ctx.resources.displayMetrics.density
    // Example: density 3, not compact, point (500,1000) gives Rect(140,784,860,1216), before
    // clipping.
    val outsetX = ((if (compact) 76 else 120) * density).roundToInt()
    val outsetY = ((if (compact) 48 else 72) * density).roundToInt()
    return Rect(
      points.minOf { it.x }.toInt() - outsetX, points.minOf { it.y }.toInt() - outsetY,
      points.maxOf { it.x }.toInt() + outsetX, points.maxOf { it.y }.toInt() + outsetY,
    ).takeIf { it.intersect(0, 0, shot.width, shot.height) }
  }

  /** Up to two finite touch points from the bundle, else the pick's "x-y" coordinate property. */
  private fun touchPoints(pick: Any, bundle: Bundle): List<PointF> {
    // At most two points are used; a point at exactly (0,0) after the first counts as absent,
    // while the first is kept even at the origin.
    bundle.getParcelableArray("touch_points")?.take(2).orEmpty()
      .mapIndexedNotNull { index, point -> (point as? PointF)?.takeIf {
        it.x.isFinite() && it.y.isFinite() && !(index != 0 && it.x == 0f && it.y == 0f)
      } }
      .takeIf { it.isNotEmpty() }?.let { return it }
    val values = (pick.callNoArgs("getPropertyMap") as? Map<*, *>)?.get("coordinate") as? String
      ?: return emptyList()
    // The coordinate is split at the first '-', e.g. "540-1200" gives the point (540,1200); any
    // unparsable part gives no points.
    val parts = values.split('-', limit = 2)
    val x = parts.getOrNull(0)?.toFloatOrNull()?.takeIf { it.isFinite() } ?: return emptyList()
    val y = parts.getOrNull(1)?.toFloatOrNull()?.takeIf { it.isFinite() } ?: return emptyList()
    return listOf(PointF(x, y))
  }

  /** Reads a public field of a host OCR result by name. */
  private fun Any.value(name: String): Any? = javaClass.getField(name).get(this)

  /**
   * Turns host OCR lines into screenshot rects, then hands them to selectTextBlock with a reach of
   * reachDp scaled by density.
   */
  private fun recognizeNear(result: Any, ctx: Context, crop: Rect, points: List<PointF>, reachDp: Int, strict: Boolean): Selection? {
    val paragraphs = result.value("paragraphs") as? Array<*> ?: return null
    val lines = ArrayList<Selection>()
    paragraphs.forEach { paragraph ->
      (paragraph?.value("lines") as? Array<*>)?.forEach line@{ source ->
        source ?: return@line
        val value = (source.value("line_text") as? String)?.trim()
          ?.takeIf { it.isNotEmpty() } ?: return@line
        val poly = (source.value("location")?.value("poly") as? FloatArray)
          ?.takeIf { it.size >= 6 && it.size % 2 == 0 && it.all { v -> v.isFinite() } } ?: return@line
        val xs = poly.filterIndexed { i, _ -> i % 2 == 0 }
        val ys = poly.filterIndexed { i, _ -> i % 2 != 0 }
        // Normalized polygons are scaled to the crop; pixel polygons are used as they are.
        val rel = poly.all { it in 0f..1f }
        val pw = if (rel) crop.width() else 1
        val ph = if (rel) crop.height() else 1
        val rect = Rect(
          crop.left + floor(xs.min() * pw).toInt(),
          crop.top + floor(ys.min() * ph).toInt(),
          crop.left + ceil(xs.max() * pw).toInt(),
          crop.top + ceil(ys.max() * ph).toInt(),
        )
        // Empty rects and those outside the crop are dropped; the rest are clipped to the crop.
        if (!rect.isEmpty && rect.intersect(crop)) lines.add(Selection(value, rect))
      }
    }
    return selectTextBlock(lines, points, reachDp * ctx.resources.displayMetrics.density, strict)
  }

  /**
   * Squared distance from the point to the rect, 0 when inside; rect (0,0,10,10) and point (13,14)
   * give 9+16 = 25, so callers compare against reach squared.
   */
  internal fun distance(rect: Rect, point: PointF): Float {
    val dx = max(rect.left - point.x, max(0f, point.x - rect.right))
    val dy = max(rect.top - point.y, max(0f, point.y - rect.bottom))
    return dx * dx + dy * dy
  }

  /** Picks the line nearest the touch and grows it into the block of adjacent lines. */
  private fun selectTextBlock(lines: List<Selection>, points: List<PointF>, reach: Float, strict: Boolean): Selection? {
    fun adjacent(first: Rect, second: Rect): Boolean {
      val rowStep = min(first.height(), second.height())
      val overlap = min(first.right, second.right) - max(first.left, second.left)
      val gap = max(first.top, second.top) - min(first.bottom, second.bottom)
      return (overlap >= min(first.width(), second.width()) * .5f ||
        (strict && overlap >= 0 && abs(first.left - second.left) <= rowStep)) &&
        gap >= -rowStep * .3f && gap <= rowStep * (if (strict) 1.1f else .8f)
    }
    // A line containing the point wins; else the nearest line with two or more letters or digits
    // inside a height-scaled tolerance, e.g. reach 8 and height 40 allow 24 px sideways and 32 px
    // vertically.
    fun at(candidates: List<Selection>, point: PointF): Selection? {
      candidates.minByOrNull { distance(it.rect, point) }
        ?.takeIf { distance(it.rect, point) == 0f }?.let { return it }
      return candidates.filter { item -> item.text.orEmpty().count { it.isLetterOrDigit() } >= 2 && item.rect.let {
        val horizontal = max(it.left - point.x, max(0f, point.x - it.right))
        val vertical = max(it.top - point.y, max(0f, point.y - it.bottom))
        horizontal <= max(reach, min(reach * 3f, it.height() * .6f)) &&
          vertical <= max(reach, min(reach * 4f, it.height() * .8f))
      } }.minByOrNull { distance(it.rect, point) }
    }
    val center = PointF(points.map { it.x }.average().toFloat(), points.map { it.y }.average().toFloat())
    // Strict mode tries the line under the center, then the nearer of the lines just above and
    // below in the same column, then the lines under either of two touches.
    val selected = if (strict) {
      val textLines = lines.filter { !it.rect.isEmpty && it.text.orEmpty().any { c -> c.isLetterOrDigit() } }
      at(textLines, center) ?: run {
        // Between two lines, take the nearer one when they belong to the same column.
        val candidates = textLines.filter { center.x >= it.rect.left - reach && center.x <= it.rect.right + reach &&
          it.text.orEmpty().count { c -> c.isLetterOrDigit() } >= 2 }
        val above = candidates.filter { it.rect.bottom <= center.y }.maxByOrNull { it.rect.bottom }
        val below = candidates.filter { it.rect.top >= center.y }.minByOrNull { it.rect.top }
        val between = if (above != null && below != null && (adjacent(above.rect, below.rect) ||
            abs(above.rect.left - below.rect.left) <= reach * 2f &&
            below.rect.top - above.rect.bottom <= min(reach * 16f, min(above.rect.height(), below.rect.height()) * 3f))
        ) minOf(above, below, SelectionDistanceComparator(center)) else null
        between ?: points.takeIf { it.size == 2 }?.mapNotNull { point -> at(textLines, point) }
          ?.minByOrNull { distance(it.rect, center) }
      }
    } else lines.filter { line -> points.any { distance(line.rect, it) <= reach * reach } }
      .minWithOrNull(compareBy<Selection>({ line -> points.minOf { distance(line.rect, it) } }, { distance(it.rect, center) }))
      ?: lines.minByOrNull { distance(it.rect, center) }?.takeIf { points.size == 2 && distance(it.rect, center) <= reach * reach }
    // A loose single-touch pick returns just its line, without growing a block.
    if (selected == null || (!strict && points.size == 1)) return selected
    val rest = lines.toMutableList(); rest.remove(selected); val block = mutableListOf(selected)
    // Breadth-first growth: every line added is later compared with all remaining ones, so the
    // block takes in lines linked only through chains of adjacent lines.
    var cursor = 0
    while (cursor < block.size) {
      val line = block[cursor++]
      val neighbors = rest.iterator()
      while (neighbors.hasNext()) {
        val candidate = neighbors.next()
        if (adjacent(line.rect, candidate.rect)) { block += candidate; neighbors.remove() }
      }
    }
    val union = Rect(selected.rect); block.forEach { union.union(it.rect) }
    // The block text is ordered top to bottom, then left to right, whatever order the lines were
    // found in.
    val ordered = block.sortedWith(compareBy<Selection>({ it.rect.top }, { it.rect.left })).joinToString("\n") { it.text.orEmpty() }
    return Selection(ordered.repairOcrShareUrl(), union)
  }

  /**
   * initial is filled by the showMainFloatView hook with the picked rect then in place, and
   * applyImageFrame replaces the selector only while it still matches.
   */
  private data class ImageFrame(val window: Any, val rect: Rect, var initial: Rect? = null)
  /** Recognized text and its bounds in screenshot coordinates. */
  internal data class Selection(val text: String?, val rect: Rect)
}
