/*
 * Adds app-target cards to a host text-recognition splash view after clipboard text, long-press
 * text or OCR text is shown there. install looks up the host's classes, methods and fields by
 * reflection, then hooks two show methods so they run the host code first and then call enqueue.
 * onOcrText reaches the same enqueue through the showOcr closure. enqueue matches text on a worker
 * thread, then renders on the main thread only if a generation counter, the view's state and a
 * re-read of the source text all show the request is still current. retire bumps that counter and
 * clears the shared state, so work already queued is dropped.
 */
package com.prirafen.enhance.hooks

import android.animation.TimeInterpolator
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.prirafen.enhance.copydirect.CopyDirectEngine
import com.prirafen.enhance.util.L
import com.prirafen.enhance.xposed.HostWorkers
import com.prirafen.enhance.xposed.Runtime
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.WeakHashMap

internal object CopyDirectBubbleHook {
    // Bumped on every enqueue and on retire; posted work from an older generation is dropped.
    private var batch = 0
    /**
     * Runs the matching and icon loading off the main thread.
     */
    private val worker = HostWorkers.Worker()
    private val UI = Handler(Looper.getMainLooper())
    /**
     * Keyed weakly by card group, so entries go away with the view object and never keep it
     * alive.
     */
    private val rendered = WeakHashMap<Any, MutableSet<String>>()
    /**
     * Latest OCR capture per splash owner, held weakly like rendered.
     */
    private val ocrCaptures = WeakHashMap<Any, OcrCapture>()
    /**
     * Set only once install gets through every lookup, and cleared by retire; until then onOcrText
     * records a capture but renders nothing.
     */
    private var showOcr: ((Any, OcrCapture) -> Unit)? = null

    fun install(api: XposedInterface, cl: ClassLoader) {
        // Any lookup that gives null ends install before any hook is registered, so a host missing
        // one member gets no hooks at all.
        val splash = cls(cl, "com.miui.contentextension.text.floatview.PrirafenSplashFloatView") ?: return
        val base = cls(cl, "com.miui.contentextension.text.floatview.BaseFloatView") ?: return
        val entity = cls(cl, "com.miui.contentextension.data.recognition.Entity") ?: return
        val recommend = cls(cl, "com.miui.contentextension.text.cardview.PrirafenRecommendBaseCard") ?: return
        val showClipboard = method(splash, "showClipboardFloatView") ?: return
        val showText = method(splash, "showRecognizeFloatView") ?: return
        val genNer = method(splash, "generateNerCard", entity, LinearLayout::class.java) ?: return
        val hideSplash = method(splash, "hideSplashFloatView", BOOL) ?: return
        val updateLayout = method(base, "updateViewLayout") ?: return
        val mainViewF = field(base, "mMainView") ?: return
        val finishingF = field(base, "mIsFinishing") ?: return
        val pendingAnimatorF = field(splash, "mPeddingAnimator") ?: return
        val interpolator = cls(cl, "com.miui.contentextension.utils.FloatViewAnimUtil")
            ?.let { field(it, "FLOAT_IN_INTERPOLATOR") }?.get(null) as? TimeInterpolator ?: return
        val titleF = field(recommend, "mRecommendTitle") ?: return
        val abstractF = field(recommend, "mRecommendAbstract") ?: return
        val svc = cls(cl, "com.miui.contentextension.services.TextContentExtensionService") ?: return
        val clipGet = method(svc, "getClipboardContent") ?: return
        val contentF = field(svc, "sContent") ?: return
        val textMode = method(svc, "isTextMode") ?: return
        val apps = cls(cl, "com.miui.contentextension.utils.AppsUtils") ?: return
        val startActivity = method(apps, "startActivity", Context::class.java, Intent::class.java) ?: return
        val entityCtor = entity.getConstructor(String::class.java, String::class.java, INT, INT)
        // The provider yields the text only while this exact capture object is still the latest
        // for the owner. If onOcrText stores a newer capture first, the provider gives null, which
        // never equals rawText, so the older render is dropped.
        showOcr = { owner, capture ->
            enqueue(
                mainViewF,
                finishingF,
                updateLayout,
                titleF,
                abstractF,
                genNer,
                entityCtor,
                hideSplash,
                startActivity,
                interpolator,
                pendingAnimatorF,
                owner,
                capture.text,
                false,
                capture.searchText,
                provider = { ocrCaptures[owner]?.takeIf { it === capture }?.text },
            )
        }

        // proceed runs first so the host has built its view before cards are added, and the host's
        // result is returned unchanged.
        api.hook(showClipboard).intercept { chain ->
            val result = chain.proceed()
            chain.thisObject?.let { owner ->
                runCatching {
                    // A non-string clipboard value ends the hook quietly, with nothing logged.
                    val text = clipGet.invoke(null) as? String ?: return@let
                    // preferText true selects the ner_group container, and the provider re-reads
                    // the clipboard at render time.
                    enqueue(
                        mainViewF,
                        finishingF,
                        updateLayout,
                        titleF,
                        abstractF,
                        genNer,
                        entityCtor,
                        hideSplash,
                        startActivity,
                        interpolator,
                        pendingAnimatorF,
                        owner,
                        text,
                        true,
                        provider = { clipGet.invoke(null) as? String },
                    )
                }.onFailure { L.w("CopyDirectBubble", "clipboard text unavailable: ${it.javaClass.simpleName}") }
            }
            result
        }

        api.hook(showText).intercept { chain ->
            val result = chain.proceed()
            chain.thisObject?.let { owner ->
                runCatching {
                    // A stored OCR capture for this owner takes priority over the service's text,
                    // and the service is not consulted at all.
                    ocrCaptures[owner]?.let { capture ->
                        showOcr?.invoke(owner, capture)
                        return@runCatching
                    }
                    // Compared with true, so a null result counts as not text mode.
                    if (textMode.invoke(null) != true) return@runCatching
                    val text = contentF.get(null) as? String ?: return@let
                    enqueue(
                        mainViewF,
                        finishingF,
                        updateLayout,
                        titleF,
                        abstractF,
                        genNer,
                        entityCtor,
                        hideSplash,
                        startActivity,
                        interpolator,
                        pendingAnimatorF,
                        owner,
                        text,
                        false,
                        provider = { contentF.get(null) as? String },
                    )
                }.onFailure { L.w("CopyDirectBubble", "recognized text unavailable: ${it.javaClass.simpleName}") }
            }
            result
        }
        L.i("CopyDirectBubble", "clipboard and long-press hooks installed")
    }

    /**
     * Stores the capture before rendering so a later showRecognizeFloatView call on the same
     * splash can show it again.
     */
    fun onOcrText(splash: Any, text: String, searchText: String?) {
        if (Runtime.retired) return
        val capture = OcrCapture(text, searchText)
        ocrCaptures[splash] = capture
        showOcr?.invoke(splash, capture)
    }

    /**
     * secondaryText defaults to the untrimmed text. OCR passes its searchText instead, which may
     * be null.
     */
    private fun enqueue(
        mainViewF: Field,
        finishingF: Field,
        updateLayout: Method,
        titleF: Field,
        abstractF: Field,
        genNer: Method,
        entityCtor: Constructor<*>,
        hideSplash: Method,
        startActivity: Method,
        interpolator: TimeInterpolator,
        pendingAnimatorF: Field,
        splash: Any,
        rawText: String,
        preferText: Boolean,
        secondaryText: String? = rawText,
        provider: () -> String?,
    ) {
        if (Runtime.retired) return
        // The counter is bumped before any early return, so even an empty or failed enqueue makes
        // earlier pending renders stale.
        val generation = ++batch
        runCatching {
            val text = rawText.trim()
            // This return and the others in this block leave enqueue itself, because runCatching
            // is inline.
            if (text.isEmpty()) return
            val view = mainViewF.get(splash) as? View ?: return
            val ctx = view.context
            // The container is found by resource name in the host package, and a missing group
            // ends the call.
            val groupId = ctx.resources.getIdentifier(
                if (preferText) "ner_group" else "recommend_group",
                "id",
                ctx.packageName,
            )
            val cardGroup = view.findViewById<LinearLayout>(groupId) ?: return
            worker.execute {
                runCatching {
                    val hits = CopyDirectEngine.bubbleHits(ctx, text, preferText, secondaryText)
                    // Each hit is paired with its icon while still on the worker, so the main
                    // thread only builds views.
                    val cards = hits.map { it to BubbleIcon.localIcon(ctx, it.intent, it.browser) }
                    if (cards.isEmpty()) {
                        L.d("CopyDirectBubble", "no enabled, resolvable target for captured text (length=${text.length})")
                        return@runCatching
                    }
                    // View.post is safe off the UI thread only on an attached view, and a bubble
                    // just shown may not be attached yet, so the post is made from the UI thread.
                    UI.post { view.post {
                        runCatching {
                            // The render is skipped if a newer enqueue or retire has happened, if
                            // the view has been detached, if the host is finishing, or if the
                            // source text changed. For example, clipboard "abc" captured and then
                            // replaced by "abd" before this runs fails the last check.
                            if (generation != batch || !view.isAttachedToWindow || finishingF.getBoolean(splash) || provider() != rawText) return@runCatching
                            // Holds the keys of cards this hook put in the group, so a second
                            // render can find its own earlier output.
                            val rendered = rendered.getOrPut(cardGroup) { linkedSetOf() }
                            val margin = ctx.resources.getDimensionPixelSize(
                                ctx.resources.getIdentifier("item_card_margin_right", "dimen", ctx.packageName),
                            )
                            // On a repeat render into the same group, every child that is not GONE
                            // is removed, highest index first so the remaining indexes stay valid.
                            // The set is cleared and the extra margin added earlier is taken back
                            // off the width.
                            if (rendered.isNotEmpty()) {
                                ((cardGroup.childCount - 1) downTo 0)
                                    .filter { cardGroup.getChildAt(it).visibility != View.GONE }
                                    .forEach(cardGroup::removeViewAt)
                                rendered.clear()
                                val params = cardGroup.layoutParams as RelativeLayout.LayoutParams
                                params.width -= margin
                                cardGroup.layoutParams = params
                            }
                            val filteredCards = cards.filter { it.first.bubbleKey !in rendered }
                            // Nothing is added and the group is left untouched when no card
                            // remains.
                            if (filteredCards.isEmpty()) return@runCatching
                            val params = cardGroup.layoutParams as RelativeLayout.LayoutParams
                            // The group width grows by one margin only when the set is empty. The
                            // subtraction above undoes it, so repeated renders do not keep
                            // widening it.
                            if (rendered.isEmpty()) params.width += margin
                            cardGroup.gravity = Gravity.END
                            cardGroup.layoutParams = params
                            // Each card comes from the host's own NER card factory, fed an entity
                            // of type "URL" with zero offsets. Its title and abstract are then
                            // overwritten with the hit's label and subtitle.
                            filteredCards.forEachIndexed { index, (hit, localIcon) ->
                                val card = BubbleIcon.withLocalIcon(localIcon) {
                                    genNer(splash, entityCtor.newInstance(hit.label, "URL", 0, 0), null) as View
                                }
                                (titleF.get(card) as TextView).text = hit.label
                                (abstractF.get(card) as TextView).text = hit.subtitle
                                // A click hides the splash before launching a copy of the hit's
                                // intent through the host's launcher, and any failure is only
                                // logged.
                                card.setOnClickListener {
                                    runCatching {
                                        L.i("CopyDirectBubble", "launch ${hit.appName}")
                                        hideSplash.invoke(splash, true)
                                        startActivity.invoke(null, card.context, Intent(hit.intent))
                                    }.onFailure { L.w("CopyDirectBubble", "click failed: ${it.cause ?: it}") }
                                }
                                // Copies the card's own params so that setting gravity and margin
                                // does not change the card's original params object.
                                val cardParams = LinearLayout.LayoutParams(card.layoutParams)
                                cardParams.gravity = Gravity.END
                                cardParams.setMarginEnd(margin)
                                cardGroup.addView(card, cardParams)
                                rendered.add(hit.bubbleKey)
                                // Each card slides in from the right by its width plus the margin.
                                // It is added to the host's pending-animator list, and nothing
                                // runs if the host has retired, detached the card or started
                                // finishing.
                                val animate = Runnable {
                                    if (Runtime.retired || !card.isAttachedToWindow || finishingF.getBoolean(splash)) return@Runnable
                                    card.translationX = card.width.toFloat() + margin
                                    card.visibility = View.VISIBLE
                                    val animator = card.animate()
                                        .translationX(0.0f)
                                        .setDuration(350)
                                        .setInterpolator(interpolator)
                                    (pendingAnimatorF.get(splash) as? MutableList<Any?>)?.add(animator)
                                    animator.start()
                                }
                                // The width is only valid after layout. A card already laid out is
                                // animated straight away, staggered by position: index 0 waits 100
                                // ms and index 2 waits 300 ms.
                                if (card.isLaidOut && !card.isLayoutRequested) {
                                    card.postDelayed(animate, (index + 1) * 100L)
                                } else {
                                    // Otherwise the card waits for its first layout pass, and the
                                    // listener removes itself so the animation is queued once.
                                    card.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                        override fun onLayoutChange(v: View?, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                                            card.removeOnLayoutChangeListener(this)
                                            card.postDelayed(animate, (index + 1) * 100L)
                                        }
                                    })
                                }
                            }
                            cardGroup.visibility = View.VISIBLE
                            // Makes the host recompute its float window size now that the group
                            // holds new cards.
                            updateLayout.invoke(splash)
                            L.i("CopyDirectBubble", "visible targets: ${filteredCards.joinToString { it.first.appName }}")
                        }.onFailure { L.w("CopyDirectBubble", "card failed: ${it.cause ?: it}") }
                    } }
                }.onFailure { L.w("CopyDirectBubble", "recognition failed: $it") }
            }
        }.onFailure {
            L.w("CopyDirectBubble", "capture window unavailable: $it")
        }
    }

    internal fun retire() {
        // Makes every queued render fail its generation check. Clearing showOcr stops later OCR
        // text from rendering.
        batch++
        rendered.clear()
        ocrCaptures.clear()
        showOcr = null
    }

    /**
     * Compared by identity in the provider, so two captures with equal fields still count as
     * different.
     */
    private data class OcrCapture(
        val text: String,
        val searchText: String?,
    )
}
