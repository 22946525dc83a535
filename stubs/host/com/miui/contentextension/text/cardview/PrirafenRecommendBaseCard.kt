// Stands in for the portal's recommendation card (com.miui.contentextension.text.cardview.PrirafenRecommendBaseCard).
package com.miui.contentextension.text.cardview

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.miui.contentextension.data.recognition.Entity
import com.miui.contentextension.view.SourceIcon
import io.github.libxposed.api.XposedDispatch

open class PrirafenRecommendBaseCard(context: Context) : LinearLayout(context) {
    val mSourceIcon = SourceIcon(context)
    @JvmField val mRecommendTitle = TextView(context)
    @JvmField val mRecommendAbstract = TextView(context)

    init {
        addView(mSourceIcon)
        // The title above the abstract, beside the icon.
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(mRecommendTitle)
            addView(mRecommendAbstract)
        })
    }

    fun bindNerInfo(entity: Entity) {
        XposedDispatch.call(this, "bindNerInfo", arrayOf(entity)) { a ->
            mRecommendTitle.text = (a[0] as Entity).text
            // No icon of its own: the portal would fetch one for the entity.
            mSourceIcon.loadIcon(null, null)
        }
    }
}
