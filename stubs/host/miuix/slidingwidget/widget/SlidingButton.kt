// Stands in for MIUI's sliding switch: its helper animates the toggle.
package miuix.slidingwidget.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Switch

class SlidingButton(context: Context, attrs: AttributeSet?) : Switch(context, attrs) {
    private val mHelper = SlidingButtonHelper(this)
}
