// Stands in for the portal's main settings page: the common category with the clipboard switch and the developer entry.
package com.miui.contentextension.setting.fragment

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.miui.contentextension.setting.activity.DevModeActivity
import io.github.libxposed.api.XposedDispatch
import miuix.preference.CheckBoxPreference
import miuix.preference.PreferenceCategory
import miuix.preference.PreferenceFragment
import miuix.preference.TextPreference

/**
 * Builds the common category in code; the developer entry is removed at creation when
 * developer_mode_pref is false in the default SharedPreferences, and onResume only sets its
 * visibility, so a removed entry stays off the screen.
 */
class MainSettingsFragment : PreferenceFragment() {
    private lateinit var mCommonSettingsCategory: PreferenceCategory
    private lateinit var mDevPreference: Preference

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        XposedDispatch.call(this, "onCreatePreferences", arrayOf(savedInstanceState, rootKey)) {
            val ctx = preferenceManager.context
            preferenceScreen = preferenceManager.createPreferenceScreen(ctx)
            mCommonSettingsCategory = PreferenceCategory(ctx, null).apply { title = "通用设置" }
            preferenceScreen.addPreference(mCommonSettingsCategory)
            mCommonSettingsCategory.addPreference(CheckBoxPreference(ctx, null).apply { key = "enable_clipboard_pref"; title = "剪贴板识别" })
            mDevPreference = TextPreference(ctx, null).apply {
                title = "开发者选项"
                intent = Intent(ctx, DevModeActivity::class.java).putExtra("action_bar_title", "开发者选项")
            }
            mCommonSettingsCategory.addPreference(mDevPreference)
            adjustIfShowDevPref()
        }
    }

    override fun onResume() {
        XposedDispatch.call(this, "onResume", arrayOf()) {
            super.onResume()
            changeDevPrefStatus()
        }
    }

    // The developer entry shows only once developer mode is on.
    fun adjustIfShowDevPref() {
        XposedDispatch.call(this, "adjustIfShowDevPref", arrayOf()) {
            if (!devMode()) mCommonSettingsCategory.removePreference(mDevPreference)
        }
    }

    fun changeDevPrefStatus() {
        XposedDispatch.call(this, "changeDevPrefStatus", arrayOf()) { mDevPreference.isVisible = devMode() }
    }

    private fun devMode() = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("developer_mode_pref", false)
}
