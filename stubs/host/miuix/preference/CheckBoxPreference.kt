// Stands in for MIUI's CheckBoxPreference: androidx's, shown with a sliding switch.
package miuix.preference

import android.content.Context
import android.util.AttributeSet
import com.miui.contentextension.R

class CheckBoxPreference(context: Context, attrs: AttributeSet?) : androidx.preference.CheckBoxPreference(context, attrs) {
    init {
        widgetLayoutResource = R.layout.sliding_button_widget
    }
}
