// Stands in for MIUI's DropDownPreference: a tap lists the choices, a pick sets the value, and the row shows the chosen entry beside its title.
package miuix.preference

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder

class DropDownPreference(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs) {
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(android.R.id.widget_frame) as? ViewGroup)?.apply {
            removeAllViews()
            addView(TextView(context).apply { text = entry })
            visibility = View.VISIBLE
        }
    }
}
