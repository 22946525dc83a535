/*
 * Hooks the portal's text extension service so that, after showMainFloatView runs, the float
 * window's visible text or image card is watched by a NativeExpansionListener. present replaces
 * the window's expanded card with a Compose sheet: it retires any earlier sheet, publishes a fresh
 * SheetModel through SheetBus, fills it with the service's text, locally read text or the host's
 * bitmap, and adds a ComposeView that has its own lifecycle owner and recomposer. Taps in the
 * sheet come back as strings through SheetBus.onUiAction into act, which copies, shares, jumps,
 * scans or closes. Work on the worker thread posts its result to the main thread and is dropped
 * once SheetBus.model no longer holds the model it started for.
 */
package com.prirafen.enhance.hooks

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.prirafen.enhance.copydirect.CopyDirectEngine
import com.prirafen.enhance.copydirect.keepUrlWords
import com.prirafen.enhance.popup.DragSelectToRef
import com.prirafen.enhance.popup.DropdownSurface
import com.prirafen.enhance.popup.FinishDragSelectRef
import com.prirafen.enhance.popup.ItemContentTypeLookup
import com.prirafen.enhance.popup.ItemKeyLookup
import com.prirafen.enhance.popup.MediaCapture
import com.prirafen.enhance.popup.MediaPreview
import com.prirafen.enhance.popup.NullContentType
import com.prirafen.enhance.popup.RecommendItem
import com.prirafen.enhance.popup.SheetBus
import com.prirafen.enhance.popup.SheetModel
import com.prirafen.enhance.popup.StartDragSelectRef
import com.prirafen.enhance.popup.hostDragSelectGesture
import com.prirafen.enhance.popup.wordRowItems
import com.prirafen.enhance.text.TextSegmenter
import com.prirafen.enhance.ui.PortalTheme
import com.prirafen.enhance.util.L
import com.prirafen.enhance.xposed.HostWorkers
import com.prirafen.enhance.xposed.Runtime
import io.github.libxposed.api.XposedInterface
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.glass.GlassPopupDefaults
import top.yukonga.miuix.kmp.glass.GlassPopupPlacement
import top.yukonga.miuix.kmp.glass.GlassPopupSizing
import top.yukonga.miuix.kmp.theme.MiuixTheme
import androidx.compose.ui.geometry.Rect as ChipRect

/** Shows the recognition sheet over the portal's selector window in place of its expanded card. */
object PopupHook {
    /** The sheet's root view inside the selector window. */
    class Popup(val root: View) {
        /**
         * A removed sheet fails the attach check and one in a hidden window fails isShown; both
         * mean the sheet no longer counts as open.
         */
        fun isVisible(): Boolean = root.isAttachedToWindow && root.isShown
    }

    private const val SVC = "com.miui.contentextension.services.TextContentExtensionService"
    /**
     * Runs text reading, animation loading and GIF export off the main thread; their results come
     * back through UI.
     */
    private val worker = HostWorkers.Worker()
    /**
     * Main-thread handler for results from worker and for the retire that act defers.
     */
    private val UI = Handler(Looper.getMainLooper())

    // The selector window that the current sheet belongs to.
    @Volatile var sheetFor: Any? = null
    /**
     * Set together with sheetFor in present and cleared together in retire; the pair stops the
     * same window from getting a second sheet.
     */
    @Volatile var popup: Popup? = null
    /**
     * Kept so that retire can cancel the sheet's own recomposer once its view is removed.
     */
    private var recomposer: Recomposer? = null

    /**
     * If any of the four lookups fails, install returns without hooking anything and logs nothing.
     */
    fun install(api: XposedInterface, cl: ClassLoader) {
        val service = cls(cl, SVC) ?: return
        val show = method(service, "showMainFloatView", BOOL) ?: return
        val main = field(service, "mMainFloatView") ?: return
        val showing = field(service, "sIsMainFloatViewShowing") ?: return
        // The original call runs first so the float window and its cards exist, and its result is
        // returned unchanged whatever the watch setup below does.
        api.hook(show).intercept { chain ->
            val result = chain.proceed()
            // A failure here is logged instead of reaching the host's show call.
            runCatching {
                val self = main.get(chain.thisObject) ?: return@runCatching
                // The window's sheet already shows: its card is not watched again.
                if (sheetFor === self && popup?.isVisible() == true) return@runCatching
                // The sheet is later added to this same view by present.
                val root = fieldDeep(self, "mMainView")?.get(self) as? ViewGroup ?: return@runCatching
                // The expanded card is the one the window shows; its own method tells text from image.
                val card = listOf("mTextCard", "mImageCard").mapNotNull { fieldDeep(self, it)?.get(self) as? View }
                    .firstOrNull { it.visibility == View.VISIBLE } ?: return@runCatching
                // The card's isTextMode method is handed to the listener rather than called here;
                // a card without it gets no watch.
                val textMode = methodAny(card.javaClass, "isTextMode") ?: return@runCatching
                // The one listener object is registered for pre-draw and for attach-state changes
                // of the window's root.
                val listener = NativeExpansionListener(root.viewTreeObserver, root, self, showing, cl, textMode, card)
                root.viewTreeObserver.addOnPreDrawListener(listener)
                root.addOnAttachStateChangeListener(listener)
            }.onFailure { L.w("Popup", "expansion watch unavailable: $it") }
            result
        }
        L.i("Popup", "recognition sheet hooked")
    }

    // An open sheet runs the old code's views, so it cannot be reloaded in place.
    fun reloadBlockReason(cl: ClassLoader): String? =
        if (popup?.isVisible() == true) "recognition sheet is open" else null

    /**
     * Every step tolerates there being no sheet, so present can call it unconditionally. The old
     * model is marked closing and then replaced, and onUiAction is emptied, so late taps or
     * results meant for the old sheet find nothing.
     */
    fun retire() {
        popup?.root?.let { (it.parent as? ViewGroup)?.removeView(it) }
        popup = null
        sheetFor = null
        recomposer?.cancel()
        recomposer = null
        val model = SheetBus.model
        model.closing = true
        // The preview owns its temporary file.
        model.animatedImage?.let { it.drawable.stop(); it.file.delete() }
        SheetBus.model = SheetModel()
        SheetBus.onUiAction = {}
    }

    /**
     * Returns early after the module is retired, or while this window's sheet is still visible.
     */
    fun present(cl: ClassLoader, self: Any, textMode: Boolean) {
        if (Runtime.retired || sheetFor === self && popup?.isVisible() == true) return
        val root = fieldDeep(self, "mMainView")?.get(self) as? ViewGroup ?: return
        val service = cls(cl, SVC) ?: return
        val ctx = root.context
        // retire runs before the new model exists, because it overwrites SheetBus.model.
        retire()
        val model = SheetModel()
        model.imageMode = !textMode
        SheetBus.model = model
        // The lambda captures this window, context and model; a failing action is logged, not
        // thrown into Compose.
        SheetBus.onUiAction = { action ->
            runCatching { act(cl, self, ctx, model, action) }.onFailure { L.w("Popup", "action $action failed: $it") }
        }
        // Stays null in text mode, and in image mode when the request or its image pick bundle is
        // missing.
        var nativeBounds: Rect? = null
        if (textMode) {
            // Null or blank static content makes the sheet read the picked area itself.
            val text = field(service, "sContent")?.get(null) as? String
            if (text.isNullOrBlank()) readText(cl, self, ctx, model) else setText(model, text)
        } else {
            fieldDeep(self, "mImageCard")?.get(self)?.let { OcrFallbackHook.applyImageFrame(cl, self, it) }
            // Only when both the request and its bundle exist are native bounds computed; they are
            // copied into mPickedRect so the anchor below uses them.
            val request = field(service, "mCatcherResult")?.get(null)
            val bundle = request?.let(::imagePick)
            if (request != null && bundle != null) nativeBounds = OcrFallbackHook.nativeImageBounds(self, request, bundle, ctx)
            nativeBounds?.let { fieldDeep(self, "mPickedRect")?.set(self, Rect(it)) }
            model.bitmap = hostBitmap(cl)?.asImageBitmap()
            loadAnimation(ctx, model, bundle)
        }
        // A copy, so later changes to the window's rect do not move the panel; with no rect the
        // anchor is empty, and place then puts the panel at the left margin with its top at 0 when
        // it fits.
        val anchor = (fieldDeep(self, "mPickedRect")?.get(self) as? Rect)?.let(::Rect) ?: Rect()
        val owner = SheetOwner()
        // The sheet brings its own owners and recomposer: the portal's float window has no activity,
        // and nothing of the module's is left on the host's views.
        val sheetRecomposer = Recomposer(AndroidUiDispatcher.CurrentThread)
        recomposer = sheetRecomposer
        CoroutineScope(AndroidUiDispatcher.CurrentThread).launch { sheetRecomposer.runRecomposeAndApplyChanges() }
        // The owners and parent context are set before setContent, so composition uses this
        // recomposer and a resumed lifecycle instead of looking for them in the host's window.
        val view = ComposeView(ctx).apply {
            setViewTreeLifecycleOwner(owner)
            setViewTreeSavedStateRegistryOwner(owner)
            setParentCompositionContext(sheetRecomposer)
            setContent { PortalTheme { Sheet(anchor) } }
        }
        // MATCH_PARENT lets the sheet's mask cover the whole window, so a tap outside the panel
        // closes it.
        root.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        popup = Popup(view)
        sheetFor = self
        // Queued for the next animation frame with nativeBounds, which may still be null.
        view.postOnAnimation(PresentPreDrawRunnable(view, self, model, nativeBounds))
        L.i("Popup", "sheet presented (text=$textMode)")
    }

    /**
     * Both the image card and a picked rect are required; if applyFrame reports failure, or the
     * current sheet belongs to another window, the model is left as it is.
     */
    fun applyInitialPicture(cl: ClassLoader, window: Any, frame: Rect) {
        val card = fieldDeep(window, "mImageCard")?.get(window) ?: return
        val initial = (fieldDeep(window, "mPickedRect")?.get(window) as? Rect)?.let(::Rect) ?: return
        if (!OcrFallbackHook.applyFrame(cl, window, card, initial, frame) || sheetFor !== window) return
        SheetBus.model.imageMode = true
        SheetBus.model.bitmap = hostBitmap(cl)?.asImageBitmap()
    }

    /**
     * The rect is stored on the window even when no sheet belongs to it yet, so a later present
     * anchors there.
     */
    fun applyInitialText(cl: ClassLoader, window: Any, rect: Rect, text: String) {
        fieldDeep(window, "mPickedRect")?.set(window, Rect(rect))
        val view = popup?.root
        if (sheetFor !== window || view == null) return
        val model = SheetBus.model
        model.imageMode = false
        setText(model, text)
        view.postOnAnimation(PresentPreDrawRunnable(view, window, model, rect))
    }

    /**
     * Clears loading and retry together, so TextActions shows the buttons; the words come from the
     * segmenter's pieces passed through keepUrlWords with the full text.
     */
    private fun setText(model: SheetModel, text: String) {
        model.text = text
        model.loading = false
        model.canRetry = false
        model.setWords(keepUrlWords(text, TextSegmenter.segment(text).map { it.text }))
    }

    // Without native text the picked area is read locally; nothing read offers a retry.
    private fun readText(cl: ClassLoader, self: Any, ctx: Context, model: SheetModel) {
        val shot = fieldDeep(self, "mScreenShot")?.get(self) as? Bitmap
        val rect = (fieldDeep(self, "mPickedRect")?.get(self) as? Rect)?.let(::Rect)
        model.loading = true
        model.canRetry = false
        worker.execute {
            val text = runCatching {
                // intersect clips the rect to the screenshot: (-10, 0, 50, 40) on a 100×100 shot
                // becomes (0, 0, 50, 40), while a rect fully outside returns false and reads as
                // empty text.
                if (shot == null || rect == null || !rect.intersect(0, 0, shot.width, shot.height)) ""
                else Bitmap.createBitmap(shot, rect.left, rect.top, rect.width(), rect.height()).let { crop ->
                    // createBitmap may hand back the screenshot itself, which stays the host's.
                    try { OcrFallbackHook.readDisplayedImage(crop, ctx, cl) } finally { if (crop !== shot) crop.recycle() }
                }
            }.getOrDefault("")
            UI.post {
                // A result for a model that has since been replaced is dropped.
                if (SheetBus.model !== model) return@post
                // Empty text ends loading with a retry offered; anything else fills the words.
                if (text.isBlank()) { model.loading = false; model.canRetry = true } else setText(model, text)
            }
        }
    }

    // Frames ViewGifCapture sampled for this pick, or an animated source image, become the preview.
    private fun loadAnimation(ctx: Context, model: SheetModel, bundle: Bundle?) {
        // Frames sampled under the pick id win; the source from imgUrl is tried when there is no
        // id or the sampled frames give no preview.
        val id = bundle?.getString(ViewGifCapture.PICK_ID)
        val source = bundle?.getString("imgUrl")?.let(AnimatedImageExport::source)
        // With neither key the spinner is never shown.
        if (id == null && source == null) return
        model.imageLoading = true
        worker.execute {
            val preview = runCatching {
                id?.let(ViewGifCapture::await)?.let { AnimatedImageExport.preview(ctx, it) }
                    ?: source?.let { AnimatedImageExport.preview(ctx, it) }
            }.getOrNull()
            UI.post {
                model.imageLoading = false
                // A preview that arrives after its sheet is gone deletes its own file, since
                // retire only deletes the file of a preview already stored in the model.
                if (SheetBus.model === model) model.animatedImage = preview else preview?.file?.delete()
            }
        }
    }

    /**
     * Branches that fall out of the when close the sheet: copy, share, a jump that succeeds, a
     * scan that launches, media with media present, and close. retry, gif, a failed jump or scan,
     * missing media and unknown actions return and leave it open. The selected text is read before
     * any branch.
     */
    private fun act(cl: ClassLoader, self: Any, ctx: Context, model: SheetModel, action: String) {
        val text = model.selectedText()
        when {
            action == "copy" -> {
                (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("text", text))
                Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show()
            }
            action == "share" -> ctx.startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "分享",
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            action.startsWith("jump:") -> {
                // "jump:0" picks recommends[0]; a non-numeric index throws, which the runCatching
                // around onUiAction logs, and an index out of range or a tag that is not a Hit
                // just returns.
                val hit = model.recommends.getOrNull(action.substringAfter(':').toInt())?.tag as? CopyDirectEngine.Hit ?: return
                if (!CopyDirectEngine.jump(ctx, hit)) return
            }
            action == "qr" || action == "object" -> {
                val code = if (action == "qr") ImageScanAction.QR else ImageScanAction.OBJECT
                // The bitmap is handed over as a lambda, so it is fetched from the host only if
                // launch asks for it.
                if (!ImageScanAction.launch(ctx, code) { hostBitmap(cl) }) return
            }
            action == "media" -> MediaCaptureHook.share(ctx, model.media ?: return)
            action == "retry" -> return readText(cl, self, ctx, model)
            action == "gif" -> return export(ctx, model)
            action != "close" -> return
        }
        // Leaving the sheet: removed after the touch that closed it is handled.
        model.closing = true
        UI.post { if (SheetBus.model === model) retire() }
    }

    /**
     * Does nothing without an animated preview; the toast reports whether export returned a
     * result.
     */
    private fun export(ctx: Context, model: SheetModel) {
        val preview = model.animatedImage ?: return
        worker.execute {
            val saved = AnimatedImageExport.export(ctx, preview)
            UI.post { Toast.makeText(ctx, if (saved != null) "动图已保存到相册" else "动图保存失败", Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Null when the service or its static getBitmap method is missing, or when the call returns
     * something that is not a Bitmap.
     */
    private fun hostBitmap(cl: ClassLoader): Bitmap? =
        cls(cl, SVC)?.let { method(it, "getBitmap") }?.invoke(null) as? Bitmap

    /** The image pick's bundle in the request, as OcrFallbackHook reads it. */
    private fun imagePick(request: Any): Bundle? =
        (request.javaClass.getMethod("getParams", String::class.java).invoke(request, "image_pick") as? Map<*, *>)
            ?.get("image_pick_mode") as? Bundle

    /**
     * Kotlin initializes the fields and init block in order, so the saved state is restored while
     * the lifecycle is still INITIALIZED, before the init block sets RESUMED, as
     * SavedStateRegistryController requires.
     */
    private class SheetOwner : SavedStateRegistryOwner {
        private val registry = LifecycleRegistry(this)
        private val saved = SavedStateRegistryController.create(this).apply { performRestore(null) }
        override val lifecycle: Lifecycle get() = registry
        override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry

        /**
         * The lifecycle never moves down from RESUMED; the sheet ends by removal of its view and
         * cancelling of its recomposer.
         */
        init { registry.currentState = Lifecycle.State.RESUMED }
    }
}

// Below the picked area when the panel fits there, otherwise above it, kept inside the window.
private fun place(anchor: Rect, width: Int, height: Int, windowWidth: Int, windowHeight: Int, margin: Int): GlassPopupPlacement {
    // Centered on the anchor and clamped to the margins; max keeps the range valid when the panel
    // is wider than the window minus its margins. With anchor (100, 400, 300, 500), a 200×300
    // panel, a 1080×1000 window and margin 16, left is 100 and 500+300+16 ≤ 1000 puts top at 500.
    val left = (anchor.centerX() - width / 2).coerceIn(margin, max(margin, windowWidth - margin - width))
    val below = anchor.bottom + height + margin <= windowHeight
    // Above: the panel's bottom meets the anchor's top, but its top never goes past the margin, so
    // it may overlap the anchor.
    val top = if (below) anchor.bottom else max(margin, anchor.top - height)
    // The flag passed is true when the panel sits above the anchor.
    return GlassPopupPlacement(ChipRect(left.toFloat(), top.toFloat(), (left + width).toFloat(), (top + height).toFloat()), !below)
}

@Composable
private fun Sheet(anchor: Rect) {
    val model = SheetBus.model
    val sizing = remember { GlassPopupSizing() }
    val visuals = GlassPopupDefaults.visuals()
    val shape = GlassPopupDefaults.shape()
    BoxWithConstraints(
        Modifier.fillMaxSize().background(GlassPopupDefaults.maskColor())
            .pointerInput(Unit) { detectTapGestures { SheetBus.onUiAction("close") } }
    ) {
        // The panel is never wider than the sizing limit or than the window minus a safe margin on
        // each side.
        val width = min(sizing.maxWidth, maxWidth - sizing.safeMargin * 2)
        Layout(content = {
            Box(
                Modifier.width(width).shadow(visuals.shadow.elevation, shape)
                    .border(visuals.stroke.width, visuals.stroke.color, shape).clip(shape)
                    // Taps inside the panel do not reach the mask.
                    .pointerInput(Unit) { detectTapGestures {} }
            ) {
                DropdownSurface(Modifier.matchParentSize(), GlassPopupDefaults.CornerRadius.value.toInt())
                // 24.dp is taken from the width for the content.
                SheetContent(model, width - 24.dp)
            }
        }) { measurables, constraints ->
            val margin = sizing.safeMargin.roundToPx()
            // The height cap is the smaller of the sizing limit and the window height minus both
            // margins, never below 0.
            val panel = measurables[0].measure(Constraints(
                maxWidth = constraints.maxWidth,
                maxHeight = kotlin.math.min(sizing.maxHeight.roundToPx(), max(0, constraints.maxHeight - 2 * margin)),
            ))
            val placement = place(anchor, panel.width, panel.height, constraints.maxWidth, constraints.maxHeight, margin)
            // The layout takes the whole window so the mask stays full size; only the panel is
            // placed.
            layout(constraints.maxWidth, constraints.maxHeight) {
                panel.place(placement.rect.left.roundToInt(), placement.rect.top.roundToInt())
            }
        }
    }
}

@Composable
private fun SheetContent(model: SheetModel, rowWidth: Dp) {
    // Remembered so the map survives recompositions; it is passed to wordRowItems and to the drag
    // gesture, and pointerInput is keyed on it so the gesture is not restarted.
    val chipRects = remember { mutableMapOf<Int, ChipRect>() }
    // A one-slot array keeps the list's root position without triggering recomposition; the
    // gesture reads it through a lambda when it needs it.
    val origin = remember { arrayOf(Offset.Zero) }
    val view = LocalView.current
    val ctx = LocalContext.current
    val rows = wordRows(model.words, rowWidth)
    // The copy-direct target of the selected words, or of the whole text while none is selected.
    val query = model.selectedText().ifEmpty { model.text.orEmpty() }
    // Keyed on the query, so a new selection cancels the previous lookup; a blank query or a
    // failed lookup leaves the list empty.
    LaunchedEffect(query) {
        val hit = if (query.isBlank()) null else withContext(Dispatchers.IO) {
            runCatching { CopyDirectEngine.recognize(ctx, query) }.getOrNull()
        }
        model.recommends.clear()
        hit?.let { model.recommends += RecommendItem(it.label, it.subtitle, it) }
    }
    LazyColumn(
        Modifier.onGloballyPositioned { origin[0] = it.positionInRoot() }.pointerInput(chipRects) {
            awaitEachGesture {
                hostDragSelectGesture(
                    chipRects, { origin[0] }, viewConfiguration.touchSlop, view,
                    StartDragSelectRef(model), DragSelectToRef(model), FinishDragSelectRef(model),
                )
            }
        },
        contentPadding = PaddingValues(vertical = GlassPopupDefaults.ContentPaddingVertical),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Image mode shows only the image part; the text actions, word rows and recommendations
        // appear in text mode only.
        if (model.imageMode) item { ImagePart(model) } else {
            item { TextActions(model) }
            wordRowItems(rows, chipRects, model, model.words)
            // Rows are keyed by each recommendation's title.
            items(
                model.recommends.size,
                ItemKeyLookup({ (it as RecommendItem).title }, model.recommends),
                ItemContentTypeLookup(NullContentType, model.recommends),
            ) { i ->
                val item = model.recommends[i]
                Column(
                    Modifier.fillMaxWidth().heightIn(min = GlassPopupDefaults.ItemMinHeight)
                        .clickable { SheetBus.onUiAction("jump:$i") }
                        .padding(horizontal = GlassPopupDefaults.ItemPaddingHorizontal, vertical = GlassPopupDefaults.ItemPaddingVertical)
                ) {
                    Text(item.title)
                    Text(item.summary, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, fontSize = 13.sp)
                }
            }
        }
        // The media row is added in both modes whenever the model has media.
        model.media?.let { item { MediaRow(it) } }
    }
}

@Composable
private fun TextActions(model: SheetModel) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading comes first, then the retry offer, then the selection buttons; copy and share
        // are enabled only while a word is selected.
        when {
            model.loading -> { CircularProgressIndicator(); Text("正在识别文字") }
            model.canRetry -> { Text("未识别到文字"); TextButton("重试", { SheetBus.onUiAction("retry") }) }
            else -> {
                val anySelected = model.selected.any { it }
                TextButton(if (model.allSelected()) "取消全选" else "全选", { model.toggleAll() })
                TextButton("复制", { SheetBus.onUiAction("copy") }, anySelected)
                TextButton("分享", { SheetBus.onUiAction("share") }, anySelected)
            }
        }
    }
}

// Splits the chips into rows that fit the panel, as wordRowItems lays them out.
@Composable
private fun wordRows(words: List<String>, width: Dp): List<IntRange> {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // A plain copy serves as the remember key, so the rows are measured again only when the words'
    // content or the width changes.
    val list = words.toList()
    return remember(list, width) {
        with(density) {
            val limit = width.roundToPx()
            val gap = 4.dp.roundToPx()
            val padding = 20.dp.roundToPx()
            val rows = mutableListOf<IntRange>()
            var start = 0
            var used = 0
            list.forEachIndexed { i, word ->
                val chip = measurer.measure(word, TextStyle(fontSize = 15.sp)).size.width + padding
                if (i > start && used + gap + chip > limit) {
                    rows += start until i
                    start = i
                    used = chip
                } else used += if (i == start) chip else gap + chip
            }
            // The last row is added after the loop, which has no row open when the word list is
            // empty.
            if (start < list.size) rows += start until list.size
            rows
        }
    }
}

@Composable
private fun ImagePart(model: SheetModel) {
    val preview = model.animatedImage
    val bitmap = model.bitmap
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
            // An animated preview takes the place of the still bitmap; the spinner is drawn over
            // either while the animation loads.
            if (preview != null) {
                // The animation starts when its ImageView is created and stops when that view
                // leaves the composition.
                AndroidView({ ImageView(it).apply { setImageDrawable(preview.drawable); preview.drawable.start() } },
                    Modifier.matchParentSize(), onRelease = { preview.drawable.stop() })
            } else if (bitmap != null) Image(bitmap, "选区图片", Modifier.matchParentSize())
            if (model.imageLoading) CircularProgressIndicator()
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton("识别二维码", { SheetBus.onUiAction("qr") })
            TextButton("识物", { SheetBus.onUiAction("object") })
            // Saving is offered only once an animated preview exists.
            if (preview != null) TextButton("保存动图", { SheetBus.onUiAction("gif") })
        }
    }
}

@Composable
private fun MediaRow(media: MediaCapture) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(media.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
        MediaPreview(media, Modifier.fillMaxWidth().height(160.dp))
        TextButton("分享", { SheetBus.onUiAction("media") })
    }
}
