// Stands in for MIUI's preference list adapter: androidx's, with onBindViewHolder run through the hook dispatch.
package miuix.preference

import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceViewHolder
import io.github.libxposed.api.XposedDispatch

class PreferenceGroupAdapter(group: PreferenceGroup) : androidx.preference.PreferenceGroupAdapter(group) {
    // Named by its types: Kotlin adds a bridge of the same name that takes any ViewHolder.
    override fun onBindViewHolder(holder: PreferenceViewHolder, position: Int) {
        val origin = PreferenceGroupAdapter::class.java.getDeclaredMethod("onBindViewHolder", PreferenceViewHolder::class.java, Int::class.java)
        XposedDispatch.call(origin, this, arrayOf(holder, position)) { a -> super.onBindViewHolder(a[0] as PreferenceViewHolder, a[1] as Int) }
    }
}
