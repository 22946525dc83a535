// Stands in for MIUI's PreferenceFragment: androidx's, listing through MIUI's adapter, with onViewCreated hookable.
package miuix.preference

import android.os.Bundle
import android.view.View
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.TwoStatePreference
import androidx.recyclerview.widget.RecyclerView
import io.github.libxposed.api.XposedDispatch

abstract class PreferenceFragment : PreferenceFragmentCompat() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        XposedDispatch.call(this, "onViewCreated", arrayOf(view, savedInstanceState)) { a -> super.onViewCreated(a[0] as View, a[1] as Bundle?) }
    }

    override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<*> = PreferenceGroupAdapter(preferenceScreen)

    // For the example and tests: the list's rows in order, as "title | summary | [开]/[关] or the chosen entry".
    fun shownRows(): List<String> = (listView.adapter as PreferenceGroupAdapter).let { a ->
        List(a.itemCount) { i ->
            val p = a.getItem(i)!!
            listOfNotNull(p.title, p.summary, (p as? TwoStatePreference)?.let { if (it.isChecked) "[开]" else "[关]" }, (p as? ListPreference)?.entry)
                .joinToString(" | ")
        }.filter { it.isNotEmpty() }
    }
}
