// Stands in for the portal's developer options screen, which shows DevModeFragment under the action_bar_title extra.
package com.miui.contentextension.setting.activity

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.miui.contentextension.setting.fragment.DevModeFragment
import io.github.libxposed.api.XposedDispatch
import miuix.appcompat.app.AppCompatActivity

class DevModeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        XposedDispatch.call(this, "onCreate", arrayOf(savedInstanceState)) { a ->
            super.onCreate(a[0] as Bundle?)
            title = intent.getStringExtra("action_bar_title")
            if (a[0] == null) supportFragmentManager.beginTransaction().replace(android.R.id.content, DevModeFragment()).commit()
        }
    }

    override fun onDestroy() {
        XposedDispatch.call(this, "onDestroy", arrayOf()) { super.onDestroy() }
    }

    // Hooks sit on FragmentActivity's method, which this screen inherits on the phone.
    @Deprecated("")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val origin = FragmentActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
        XposedDispatch.call(origin, this, arrayOf(requestCode, resultCode, data)) { a -> super.onActivityResult(a[0] as Int, a[1] as Int, a[2] as Intent?) }
    }
}
