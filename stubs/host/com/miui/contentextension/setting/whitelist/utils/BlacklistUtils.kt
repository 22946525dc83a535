// Stands in for the portal's blacklist helper (com.miui.contentextension.setting.whitelist.utils.BlacklistUtils).
package com.miui.contentextension.setting.whitelist.utils

import android.content.Context
import android.provider.Settings
import io.github.libxposed.api.XposedDispatch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The cloud list is the fixed CLOUD list; getBlacklistIfNeed writes it as JSON to Settings.Global
 * under prirafen_blacklist.
 */
object BlacklistUtils {
    // What the cloud sends this stand-in.
    private val CLOUD = listOf("com.tencent.mm")

    @JvmStatic
    fun getBlackListFromCloud(context: Context): List<String> =
        XposedDispatch.call(BlacklistUtils::class.java, "getBlackListFromCloud", arrayOf(context)) { CLOUD } as List<String>

    @JvmStatic
    fun getBlacklistFromCloudOrAssets(context: Context): List<String> =
        XposedDispatch.call(BlacklistUtils::class.java, "getBlacklistFromCloudOrAssets", arrayOf(context)) {
            getBlackListFromCloud(context)
        } as List<String>

    // Publishes the blacklist where system_server reads it.
    @JvmStatic
    fun getBlacklistIfNeed(context: Context) {
        XposedDispatch.call(BlacklistUtils::class.java, "getBlacklistIfNeed", arrayOf(context)) {
            val list = JSONObject().put("prirafen_blacklist", JSONArray(getBlacklistFromCloudOrAssets(context)))
            Settings.Global.putString(context.contentResolver, "prirafen_blacklist", list.toString())
        }
    }
}
