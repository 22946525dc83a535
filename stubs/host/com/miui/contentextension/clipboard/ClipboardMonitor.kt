// Stands in for the portal's clipboard watcher (com.miui.contentextension.clipboard.ClipboardMonitor): names the copied text's entity type for the clipboard bubble.
package com.miui.contentextension.clipboard

import android.content.ClipboardManager
import android.content.Context
import com.miui.contentextension.text.floatview.PrirafenSplashFloatView
import com.miui.contentextension.utils.ContentExtentionNerUtils
import io.github.libxposed.api.XposedDispatch
import java.lang.ref.WeakReference

class ClipboardMonitor(private val context: Context) : ClipboardManager.OnPrimaryClipChangedListener {
    override fun onPrimaryClipChanged() {
        val text = context.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text ?: return
        onNerReady(ContentExtentionNerUtils.getNerType(text.toString()))
    }

    // Hands the type to the shown clipboard bubble; with none shown it is lost.
    fun onNerReady(type: Int) {
        XposedDispatch.call(this, "onNerReady", arrayOf(type)) { a -> mNerListener?.get()?.onNerReady(a[0] as Int) }
    }

    companion object {
        @JvmField var mNerListener: WeakReference<PrirafenSplashFloatView>? = null
    }
}
