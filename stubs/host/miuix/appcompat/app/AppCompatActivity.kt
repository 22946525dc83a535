// Stands in for MIUI's AppCompatActivity: androidx's, with onPostResume run through the hook dispatch.
package miuix.appcompat.app

import io.github.libxposed.api.XposedDispatch

open class AppCompatActivity : androidx.appcompat.app.AppCompatActivity() {
    override fun onPostResume() {
        XposedDispatch.call(this, "onPostResume", arrayOf()) { super.onPostResume() }
    }
}
