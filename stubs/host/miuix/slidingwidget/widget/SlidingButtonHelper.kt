// Stands in for MIUI's sliding switch helper.
package miuix.slidingwidget.widget

import android.widget.CompoundButton

class SlidingButtonHelper(private val button: CompoundButton) {
    fun animateToggle() = button.toggle()
}
