// Stands in for the portal's bubble (com.miui.contentextension.text.floatview.PrirafenSplashFloatView).
package com.miui.contentextension.text.floatview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.miui.contentextension.R
import com.miui.contentextension.clipboard.ClipboardMonitor
import com.miui.contentextension.data.recognition.Entity
import com.miui.contentextension.services.TextContentExtensionService
import com.miui.contentextension.text.cardview.PrirafenRecommendShrinkCard
import io.github.libxposed.api.XposedDispatch
import java.lang.ref.WeakReference

class PrirafenSplashFloatView(private val context: Context) : BaseFloatView(context) {
    @JvmField val mPeddingAnimator = ArrayList<Any>()
    // The copied text's entity type, once the clipboard watcher named it.
    @JvmField var mIsNerReady = false
    @JvmField var mNerType = 0

    // The clipboard bubble; its cards go into ner_group.
    fun showClipboardFloatView() {
        XposedDispatch.call(this, "showClipboardFloatView", arrayOf()) {
            show(bubble())
            ClipboardMonitor.mNerListener = WeakReference(this)
        }
    }

    // The named entity gets its card in ner_group.
    fun onNerReady(type: Int) {
        mIsNerReady = true
        mNerType = type
        val text = TextContentExtensionService.getClipboardContent() ?: return
        NER_CLASSES.getOrNull(type)?.let { generateNerCard(Entity(text, it, 0, text.length), mMainView?.findViewById(R.id.ner_group)) }
    }

    // The long-press bubble; its cards go into recommend_group.
    fun showRecognizeFloatView() {
        XposedDispatch.call(this, "showRecognizeFloatView", arrayOf()) { show(bubble()) }
    }

    fun generateNerCard(entity: Entity, parent: LinearLayout?): View =
        PrirafenRecommendShrinkCard(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            bindNerInfo(entity)
            parent?.addView(this)
        }

    fun hideSplashFloatView(animate: Boolean) {
        hide()
        onDestroy()
    }

    // The bubble is gone: its animations end and the clipboard watcher no longer reaches it.
    fun onDestroy() {
        XposedDispatch.call(this, "onDestroy", arrayOf()) {
            mPeddingAnimator.clear()
            if (ClipboardMonitor.mNerListener?.get() === this) ClipboardMonitor.mNerListener = null
        }
    }

    // The card groups stack their cards, one under another. A tap on the bubble opens the selector with its card.
    private fun bubble() = RelativeLayout(context).apply {
        val width = resources.getDimensionPixelSize(R.dimen.splash_group_width)
        for (group in intArrayOf(R.id.ner_group, R.id.recommend_group)) {
            addView(LinearLayout(context).apply { id = group; orientation = LinearLayout.VERTICAL }, RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        setOnClickListener { (context as? TextContentExtensionService)?.showMainFloatView(true) }
    }

    companion object {
        // The entity class of each type ContentExtentionNerUtils names.
        private val NER_CLASSES = listOf(null, "TEL", "URL", "MAIL", "LOC")
    }
}
