// Stands in for the catcher's view-content fetcher: it reads a page's view into a result bundle with the view's bitmap.
package com.miui.catcherpatch

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import io.github.libxposed.api.XposedDispatch

class ViewContentFetcher {
    fun fetchViewContent(view: View, depth: Int, forced: Boolean): Bundle =
        XposedDispatch.call(this, "fetchViewContent", arrayOf(view, depth, forced)) { a -> draw(a[0] as View) } as Bundle

    fun fetchWebViewBitmap(view: View, depth: Int): Bundle =
        XposedDispatch.call(this, "fetchWebViewBitmap", arrayOf(view, depth)) { a -> draw(a[0] as View) } as Bundle

    private fun draw(view: View) = Bundle().apply {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        putParcelable("viewBitmap", bitmap)
    }
}
