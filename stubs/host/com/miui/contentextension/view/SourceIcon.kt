// Stands in for the portal's card icon view (com.miui.contentextension.view.SourceIcon).
package com.miui.contentextension.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import io.github.libxposed.api.XposedDispatch

class SourceIcon(context: Context) : ImageView(context) {
    // The portal would fetch url's icon; the stand-in shows the drawable given.
    fun loadIcon(icon: Drawable?, url: String?) {
        XposedDispatch.call(this, "loadIcon", arrayOf(icon, url)) { a -> setImageDrawable(a[0] as Drawable?) }
    }
}
