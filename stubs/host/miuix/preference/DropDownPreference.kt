// Stands in for MIUI's DropDownPreference: a tap lists the choices, a pick sets the value.
package miuix.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

class DropDownPreference(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs)
