// Stands in for MIUI's TextPreference (a plain row that opens something).
package miuix.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference

class TextPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs)
