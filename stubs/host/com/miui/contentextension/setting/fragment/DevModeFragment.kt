// Stands in for the portal's developer options page: the developer mode, server and OCR switches.
package com.miui.contentextension.setting.fragment

import android.os.Bundle
import io.github.libxposed.api.XposedDispatch
import miuix.preference.CheckBoxPreference
import miuix.preference.PreferenceCategory
import miuix.preference.PreferenceFragment

/**
 * Builds four CheckBoxPreference switches in code, with fixed Chinese titles, under one untitled
 * category.
 */
class DevModeFragment : PreferenceFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        XposedDispatch.call(this, "onCreatePreferences", arrayOf(savedInstanceState, rootKey)) {
            val ctx = preferenceManager.context
            preferenceScreen = preferenceManager.createPreferenceScreen(ctx)
            val category = PreferenceCategory(ctx, null)
            preferenceScreen.addPreference(category)
            mapOf("developer_mode_pref" to "开发者模式", "server_preview_pref" to "预览服务器", "server_staging_pref" to "预发布服务器", "ocr_use_server_pref" to "使用云端 OCR")
                .forEach { (k, t) -> category.addPreference(CheckBoxPreference(ctx, null).apply { key = k; title = t }) }
        }
    }
}
