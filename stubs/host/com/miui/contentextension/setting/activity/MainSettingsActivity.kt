// Stands in for the portal's settings screen, which shows MainSettingsFragment.
package com.miui.contentextension.setting.activity

import android.os.Bundle
import com.miui.contentextension.setting.fragment.MainSettingsFragment
import miuix.appcompat.app.AppCompatActivity

/**
 * Adds MainSettingsFragment only when not restoring saved state.
 */
class MainSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(android.R.id.content, MainSettingsFragment()).commit()
    }
}
