/*
 * Adds a share button to two of the host's recognition cards by hooking their methods through the
 * Xposed API. install keeps the host class loader, which every later reflective call needs, so it
 * must run before any hooked method fires. On the text card a host-styled label is placed after
 * the translate button; tapping it sends the selected words to a system chooser and then posts the
 * host's cancel event to close the panel. On the image card the shopping view, or a new label,
 * becomes the share button; each refresh stores a copy of the host bitmap, and taps on the button
 * are routed from the card's onClick to the host's own save routine. State for each card lives in
 * weak maps keyed by the card object.
 */
package com.prirafen.enhance.hooks

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.prirafen.enhance.config.Config
import com.prirafen.enhance.util.L

import io.github.libxposed.api.XposedInterface

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * 分享功能。
 *
 * 文本面板：翻译按钮后追加“分享”，优先调用宿主 AppsUtils 拉起系统分享。
 * 图片面板：把购物占位改作“分享”，点击后交给宿主保存当前图片。
 */
object ShareHook {

    /**
     * Fully qualified card classes looked up in the host loader; if one is absent, only that card
     * is left unhooked.
     */
    private const val TEXT_CARD = "com.miui.contentextension.text.cardview.PrirafenRecognitionExpandedTextCard"
    private const val IMAGE_CARD = "com.miui.contentextension.text.cardview.PrirafenRecognitionExpandedImageCard"

    /**
     * Host layouts inflated only to borrow a ready-styled label; if a name does not resolve in the
     * host package, no button is made.
     */
    private const val LAYOUT_TEXT = "card_view_prirafen_recognition_text_expanded"
    private const val LAYOUT_IMAGE = "card_view_prirafen_recognition_image_expanded"

    private const val ID_TRANSLATE = "recognition_translate"
    private const val ID_OBJECT = "recognition_object"
    private const val ID_SHOPPING = "recognition_shopping"

    /**
     * Module types sent with the cancel event, telling the host which panel the quit came from.
     */
    private const val MODULE_TEXT = "nerwords"
    private const val MODULE_IMAGE = "newimage"

    private const val LABEL = "分享"

    /**
     * Host and library classes reached only by reflection through hostLoader.
     */
    private const val SVC = "com.miui.contentextension.services.TextContentExtensionService"
    private const val APPS = "com.miui.contentextension.utils.AppsUtils"
    private const val EVENT_BUS = "org.greenrobot.eventbus.EventBus"
    private const val CANCEL_EVENT = "com.miui.contentextension.text.PrirafenServiceCancelEvent"

    /**
     * Host dimension used as the gap before the text share button; 18dp is used when it cannot be
     * resolved.
     */
    private const val DIMEN_GAP = "size_50_for_j18"

    /**
     * Keys are the card objects, held weakly, so entries vanish once a card is collected. The
     * buttons sit in their cards' trees and reach them, so they are held weakly too. Access goes
     * through synchronized wrappers.
     */
    private val textShare = Collections.synchronizedMap(WeakHashMap<Any, WeakReference<TextView>>())
    private val imageShare = Collections.synchronizedMap(WeakHashMap<Any, WeakReference<TextView>>())
    /**
     * Bitmap copies taken after each refresh of an image card. The bitmaps are held strongly, but
     * an entry goes away when its card is collected.
     */
    private val snapshot = Collections.synchronizedMap(WeakHashMap<Any, Bitmap>())

    /**
     * Set on the first install call so that later calls return early and do not register the hooks
     * a second time.
     */
    @Volatile
    private var installed = false

    /** The host's class loader: the host's own classes are not visible from the module's. */
    @Volatile
    private var hostLoader: ClassLoader? = null

    /**
     * The text card and image card are installed on their own, so a missing class for one does not
     * stop the other.
     */
    fun install(api: XposedInterface, cl: ClassLoader) {
        if (installed) return
        installed = true
        hostLoader = cl
        installTextCard(api, cl)
        installImageCard(api, cl)
    }

    private fun installTextCard(api: XposedInterface, cl: ClassLoader) {
        val c = cls(cl, TEXT_CARD)
        if (c == null) {
            L.w("Share", "text card missing")
            return
        }
        // The button is added before the original runs, so it is in place when the host updates
        // the row. Because addTextShare returns early once a live button exists, repeated calls
        // are cheap. The first argument is read as the enabled flag; a missing or non-Boolean
        // argument counts as false, which dims the button to alpha 0.3.
        methodsAny(c, "onSearchChanged").forEach { m ->
            api.hook(m).intercept { chain ->
                val self = chain.thisObject
                if (self != null) {
                    runCatching { addTextShare(self) }
                        .onFailure { L.w("Share", "text inject failed: $it") }
                    textShare[self]?.get()?.let { syncEnabled(it, arg(chain, 0) as? Boolean ?: false, 0.3f) }
                }
                chain.proceed()
            }
            L.i("Share", "text onSearchChanged hooked")
        }
        // Runs after the original so the share button follows the same enabled state the host just
        // gave its own operations.
        methodsAny(c, "enableOperations").forEach { m ->
            api.hook(m).intercept { chain ->
                chain.proceed()
                val self = chain.thisObject
                if (self != null) {
                    textShare[self]?.get()?.let { syncEnabled(it, arg(chain, 0) as? Boolean ?: false, 0.3f) }
                }
                null
            }
            L.i("Share", "text enableOperations hooked")
        }
    }

    /**
     * A live button already in the map makes this a no-op. A missing mTranslate or parent view
     * also ends it quietly; the layout params below assume the parent is a RelativeLayout.
     */
    private fun addTextShare(card: Any) {
        if (textShare[card]?.get() != null) return
        val translate = fieldOf(card, "mTranslate") as? TextView ?: return
        val container = translate.parent as? ViewGroup ?: return
        val ctx: Context = translate.context
        val selectAll = fieldOf(card, "mSelectAll") as? TextView

        val btn = newLabel(ctx, LAYOUT_TEXT, ID_TRANSLATE) ?: return
        btn.text = LABEL
        copyStyle(btn, translate)
        attachIcon(btn, translate)
        // Gap example: with the dimension absent at density 3, dp(ctx, 18) gives 54px as the start
        // margin.
        val gap = hostDimen(ctx, DIMEN_GAP) ?: dp(ctx, 18)
        val lp = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.END_OF, translate.id)
            addRule(RelativeLayout.CENTER_VERTICAL)
            marginStart = gap
        }
        container.addView(btn, lp)
        // Recorded right after adding, so a failure in the later steps still leaves one button and
        // no duplicate on the next call.
        textShare[card] = WeakReference(btn)

        // RelativeLayout rules only refer to siblings, so select-all is moved to the start side of
        // the button only when it shares the same container. Any failure is ignored and the host
        // layout is left as it was.
        if (selectAll != null && selectAll != btn && selectAll.parent === container) {
            (selectAll.layoutParams as? RelativeLayout.LayoutParams)?.let { rp ->
                runCatching {
                    rp.addRule(RelativeLayout.START_OF, btn.id)
                    selectAll.layoutParams = rp
                }
            }
        }

        // Clipping is turned off on the container and its parent, so drawing that falls outside
        // the container, such as the shadow from the 6dp elevation, is not cut off.
        container.clipChildren = false
        container.clipToPadding = false
        (container.parent as? ViewGroup)?.let {
            it.clipChildren = false
            it.clipToPadding = false
        }
        btn.elevation = dp(btn.context, 6).toFloat()
        btn.bringToFront()
        btn.setOnClickListener { shareText(card) }
        L.i("Share", "text share anchored after translate")
    }

    /**
     * With no selection nothing happens, and the panel stays open. After a send the panel is
     * closed whether or not the chooser actually started.
     */
    private fun shareText(card: Any) {
        val words = selectedWords(card)
        if (words.isNullOrEmpty()) {
            L.w("Share", "nothing selected")
            return
        }
        val ctx = (card as? View)?.context ?: return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, words)
        }
        send(ctx, intent)
        cancelPanel(ctx, "share", MODULE_TEXT)
        L.i("Share", "share text, length=${words.length}")
    }

    /**
     * Calls the adapter's public no-arg getSelectedWords by reflection. A missing adapter, a
     * failure or a non-String result gives null.
     */
    private fun selectedWords(card: Any): String? {
        val adapter = fieldOf(card, "mSegmentAdapter") ?: return null
        return runCatching {
            adapter.javaClass.getMethod("getSelectedWords").invoke(adapter) as? String
        }.onFailure { L.w("Share", "getSelectedWords: $it") }.getOrNull()
    }

    private fun installImageCard(api: XposedInterface, cl: ClassLoader) {
        val c = cls(cl, IMAGE_CARD)
        if (c == null) {
            L.w("Share", "image card missing")
            return
        }
        // The original runs first so the host bitmap matches the refreshed image; the snapshot is
        // then stored and the button added. These two steps fail independently of each other.
        methodsAny(c, "refresh").forEach { m ->
            api.hook(m).intercept { chain ->
                val self = chain.thisObject
                chain.proceed()
                if (self != null) {
                    runCatching { takeSnapshot()?.let { snapshot[self] = it } }
                        .onFailure { L.w("Share", "snapshot failed: $it") }
                    runCatching { addImageShare(self) }
                        .onFailure { L.w("Share", "image inject failed: $it") }
                }
                null
            }
            L.i("Share", "image refresh hooked")
        }
        methodsAny(c, "enableOperations").forEach { m ->
            api.hook(m).intercept { chain ->
                chain.proceed()
                val self = chain.thisObject
                if (self != null) {
                    imageShare[self]?.get()?.let { syncEnabled(it, arg(chain, 0) as? Boolean ?: false, 0.4f) }
                }
                null
            }
            L.i("Share", "image enableOperations hooked")
        }
        // The card is found by looking up the identity of the tapped view among the stored
        // buttons. Only taps on a share button are consumed, and then the original onClick does
        // not run; every other tap goes to the host as usual.
        methodsAny(c, "onClick").forEach { m ->
            api.hook(m).intercept { chain ->
                val v = arg(chain, 0) as? View
                val self = if (v != null) imageShare.entries.firstOrNull { it.value.get() === v }?.key else null
                if (self != null && v != null) {
                    saveImageViaHost(self)
                    null
                } else chain.proceed()
            }
        }
        L.i("Share", "image card onClick hooked")
    }

    /**
     * Prefers the host's own mShopping view when it is a separate view in the same LinearLayout as
     * recognize-object. Otherwise a new label is inserted just after recognize-object (index 1
     * gives 2), or at the end if recognize-object is not a direct child.
     */
    private fun addImageShare(card: Any) {
        if (imageShare[card]?.get() != null) return
        val recognizeObject = fieldOf(card, "mRecognizeObject") as? TextView ?: return
        val scan = fieldOf(card, "mScanQR") as? TextView
        val shopping = fieldOf(card, "mShopping") as? TextView
        val container = recognizeObject.parent as? LinearLayout ?: return
        val ctx: Context = recognizeObject.context

        val btn: TextView = if (shopping != null && shopping != recognizeObject && shopping != scan && shopping.parent === container) {
            shopping
        } else {
            val placeholder = newLabel(ctx, LAYOUT_IMAGE, ID_SHOPPING) ?: run {
                L.w("Share", "shopping placeholder unavailable")
                return
            }
            val idx = container.indexOfChild(recognizeObject).let { if (it >= 0) it + 1 else container.childCount }
            container.addView(placeholder, idx)
            // Taps reach the card's onClick, which the hook above takes over for this button.
            placeholder.setOnClickListener(card as? View.OnClickListener)
            placeholder
        }
        // Whichever view was chosen is made visible and restyled after recognize-object, so a
        // reused shopping view loses its own text and style.
        btn.text = LABEL
        btn.visibility = View.VISIBLE
        copyStyle(btn, recognizeObject)
        attachIcon(btn, recognizeObject)
        btn.elevation = dp(ctx, 6).toFloat()
        btn.bringToFront()
        imageShare[card] = WeakReference(btn)
        container.clipChildren = false
        container.clipToPadding = false
        (container.parent as? ViewGroup)?.let {
            it.clipChildren = false
            it.clipToPadding = false
        }
        L.i("Share", "shopping placeholder turned into share, host row untouched")
    }

    /**
     * Copies the bitmap so the stored image stays valid even if the host recycles or replaces its
     * own. A recycled or zero-size source gives null.
     */
    private fun takeSnapshot(): Bitmap? {
        return runCatching {
            val host = hostBitmap() ?: return@runCatching null
            if (host.isRecycled || host.width <= 0 || host.height <= 0) return@runCatching null
            host.copy(Bitmap.Config.ARGB_8888, false)
        }.onFailure { L.w("Share", "snapshot failed: $it") }.getOrNull()
    }

    /**
     * Uses the snapshot from the last refresh and falls back to a fresh one. The bitmap is pushed
     * into the host service (a failure there is ignored), then the host's saveNormalImage runs
     * with its width and height. The panel is closed whether or not the save succeeded.
     */
    private fun saveImageViaHost(card: Any) {
        val ctx = (card as? View)?.context ?: return
        val snap = snapshot[card] ?: takeSnapshot()
        if (snap == null || snap.isRecycled) {
            L.w("Share", "no bitmap to save")
            return
        }
        val w = snap.width
        val h = snap.height
        val ok = runCatching {
            val svc = Class.forName(SVC, true, hostLoader)
            runCatching { svc.getMethod("setBitmap", Bitmap::class.java).invoke(null, snap) }
            val util = Class.forName("com.miui.contentextension.utils.SaveImageUtils", true, hostLoader)
            util.getMethod("saveNormalImage", Context::class.java, INT, INT)
                .invoke(null, ctx, w, h)
            true
        }
        if (ok.getOrDefault(false)) L.i("Share", "save image via host $w x $h")
        else L.w("Share", "host save image failed: ${ok.exceptionOrNull()}")
        cancelPanel(ctx, "save_image", MODULE_IMAGE)
    }

    /**
     * Tries the static getBitmap first and then getBackupBitmap; the first non-null bitmap that is
     * not recycled wins.
     */
    private fun hostBitmap(): Bitmap? {
        val svc = try { Class.forName(SVC, true, hostLoader) } catch (_: Throwable) { return null }
        for (name in arrayOf("getBitmap", "getBackupBitmap")) {
            val b = runCatching { svc.getMethod(name).invoke(null) as? Bitmap }.getOrNull()
            if (b != null && !b.isRecycled) return b
        }
        return null
    }

    /**
     * On Android Q and later, the row is inserted as pending under Pictures/PrirafenShare and
     * marked not pending only after the PNG is written, so other readers never see a half-written
     * file. A failed insert returns null.
     */
    private fun saveToMediaStore(ctx: Context, bitmap: Bitmap): Uri? {
        val fileName = "prirafen_share_${System.currentTimeMillis()}.png"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/PrirafenShare")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        return runCatching {
            val resolver = ctx.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
            resolver.openOutputStream(uri)?.use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            uri
        }.onFailure { L.w("Share", "MediaStore insert failed: $it") }.getOrNull()
    }

    /** 从宿主布局 inflate 出指定 id 的标签，摘下后换上新 id 以便复用其样式。 */
    private fun newLabel(ctx: Context, layoutName: String, idName: String): TextView? {
        val layoutId = resId(ctx, "layout", layoutName)
        val idId = resId(ctx, "id", idName)
        if (layoutId == 0 || idId == 0) return null
        // A throwaway parent lets the inflater resolve the layout params of the root and its
        // children; with attachToRoot true, the call returns this parent.
        val fake = LinearLayout(ctx)
        val view = runCatching {
            LayoutInflater.from(ctx).inflate(layoutId, fake, true)
        }.getOrElse {
            L.w("Share", "inflate $layoutName failed: $it")
            return null
        }
        val tv = view.findViewById<View>(idId) as? TextView
        if (tv == null) {
            L.w("Share", "$idName not found in $layoutName")
            return null
        }
        (tv.parent as? ViewGroup)?.removeView(tv)
        tv.id = View.generateViewId()
        return tv
    }

    /**
     * The alpha is set to 1 only when the source is more than half visible; otherwise the label
     * keeps its own. Enabling here is provisional, and syncEnabled overrides it later.
     */
    private fun copyStyle(dst: TextView, src: TextView) {
        dst.setTextColor(src.currentTextColor)
        dst.setTextSize(TypedValue.COMPLEX_UNIT_PX, src.textSize)
        dst.setTypeface(src.typeface)
        dst.gravity = src.gravity
        dst.setSingleLine(true)
        dst.ellipsize = TextUtils.TruncateAt.END
        dst.isEnabled = true
        if (src.alpha > 0.5f) dst.alpha = 1f
        dst.compoundDrawablePadding = src.compoundDrawablePadding
        dst.includeFontPadding = src.includeFontPadding
        dst.setPaddingRelative(src.paddingStart, src.paddingTop, src.paddingEnd, src.paddingBottom)
    }

    /** 借用宿主自带的分享图标，缺失则不加图标。 */
    private fun attachIcon(dst: TextView, src: TextView?) {
        // The icon takes the size of the source's start drawable. Without one, it uses 1.1 times
        // the label's text size, so 40px text gives a 44px square.
        val ctx = dst.context
        val icon = hostShareIcon(ctx) ?: return
        val srcIcon = src?.compoundDrawablesRelative?.getOrNull(0)
        val w = srcIcon?.intrinsicWidth ?: 0
        val h = srcIcon?.intrinsicHeight ?: 0
        icon.setBounds(0, 0, if (w > 0) w else (dst.textSize * 1.1f).toInt(),
            if (h > 0) h else (dst.textSize * 1.1f).toInt())
        dst.setCompoundDrawablesRelative(icon, null, null, null)
    }

    private fun syncEnabled(btn: TextView?, enabled: Boolean, disabledAlpha: Float) {
        if (btn == null) return
        btn.isEnabled = enabled
        btn.alpha = if (enabled) 1f else disabledAlpha
    }

    /**
     * In night mode the dark variant is tried first and the light one is the fallback; in day mode
     * the order is reversed.
     */
    private fun hostShareIcon(ctx: Context): Drawable? {
        val dark = (ctx.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val order = if (dark)
            arrayOf("miuix_action_icon_share_dark", "miuix_action_icon_share_light")
        else
            arrayOf("miuix_action_icon_share_light", "miuix_action_icon_share_dark")
        for (name in order) {
            val id = resId(ctx, "drawable", name)
            if (id == 0) continue
            val d = runCatching { ctx.getDrawable(id) }.getOrNull()
            if (d != null) return d
        }
        L.d("Share", "host share icon missing")
        return null
    }

    /**
     * Returns 0 for not found, which also covers a null context or a failed lookup; callers treat
     * 0 as absent.
     */
    private fun resId(ctx: Context?, type: String, name: String): Int {
        ctx ?: return 0
        return runCatching { ctx.resources.getIdentifier(name, type, Config.HOST) }.getOrDefault(0)
    }

    private fun hostDimen(ctx: Context, name: String): Int? {
        val id = resId(ctx, "dimen", name)
        if (id == 0) return null
        return runCatching { ctx.resources.getDimensionPixelSize(id) }.getOrNull()
    }

    /**
     * Truncates toward zero: 6dp at density 2.75 is 16.5, which becomes 16px.
     */
    private fun dp(ctx: Context, v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()

    /**
     * NEW_TASK lets the chooser start from a context that is not an Activity. The host's static
     * AppsUtils.startActivity is tried first, and any failure falls back to the context's
     * startActivity.
     */
    private fun send(ctx: Context, intent: Intent) {
        val chooser = Intent.createChooser(intent, LABEL).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val sent = runCatching {
            Class.forName(APPS, true, hostLoader).getMethod("startActivity", Context::class.java, Intent::class.java)
                .invoke(null, ctx, chooser)
            true
        }.getOrDefault(false)
        if (!sent) {
            runCatching { ctx.startActivity(chooser) }
                .onFailure { L.w("Share", "startActivity failed: $it") }
        }
    }

    /**
     * Builds the host's cancel event from (true, the context's hash code, quit type, module type)
     * and posts it to EventBus.getDefault() by reflection. Failures are only logged.
     */
    private fun cancelPanel(ctx: Context, quitType: String, moduleType: String) {
        runCatching {
            val bus = Class.forName(EVENT_BUS, true, hostLoader).getMethod("getDefault").invoke(null)
            val event = Class.forName(CANCEL_EVENT, true, hostLoader)
                .getConstructor(BOOL, INT, String::class.java, String::class.java)
                .newInstance(true, ctx.hashCode(), quitType, moduleType)
            bus.javaClass.getMethod("post", Any::class.java).invoke(bus, event)
        }.onFailure { L.w("Share", "cancel event: $it") }
    }

    /**
     * Null both when the field is not found and when reading it fails, so callers cannot tell the
     * two apart.
     */
    private fun fieldOf(owner: Any, name: String): Any? =
        fieldDeep(owner, name)?.let { runCatching { it.get(owner) }.getOrNull() }
}
