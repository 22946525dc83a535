// Stands in for MIUI's PreferenceCategory.
package miuix.preference

import android.content.Context
import android.util.AttributeSet

class PreferenceCategory(context: Context, attrs: AttributeSet?) : androidx.preference.PreferenceCategory(context, attrs)
