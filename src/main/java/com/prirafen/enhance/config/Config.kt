/*
 * Keeps the module's settings in Settings.Global under one key prefix: boolean switches, integer
 * timings and raw strings. Boolean reads go through get, which caches each resolved value and, on
 * its first read with a context, registers one shared ContentObserver for every switch key. Any
 * change to those keys clears the whole cache, so the next get rereads Settings. Timing getters
 * parse stored strings and map anything outside a fixed choice list to a default.
 */
package com.prirafen.enhance.config

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

object Config {
    /** Switch keys. Values live in Settings.Global under the prefix below. */
    private const val PREFIX = "prirafen_enh_"

    /**
     * Log tag used by every warning and error logged here.
     */
    const val TAG = "PrirafenEnhance"

    /**
     * Only keys that also appear in SWITCHES get a default and a change observer; for any other
     * key, get falls back to false.
     */
    const val SCREEN_HOLD = PREFIX + "screen_hold"
    const val SUPPRESS_APP_HOLD = PREFIX + "suppress_app_hold"
    const val BLACKLIST_OFF = PREFIX + "blacklist_off"
    const val PAGE_CONFIG = PREFIX + "page_config"
    const val VALID_AREA = PREFIX + "valid_area"
    const val KEYBOARD_GUARD = PREFIX + "keyboard_guard"
    const val TASK_QUEUE = PREFIX + "task_queue"
    const val PC_MODE = PREFIX + "pc_mode"
    const val FLIP_TINY = PREFIX + "flip_tiny"
    const val OCR_ENGINE = PREFIX + "ocr_engine"
    const val PP_OCR = PREFIX + "pp_ocr"
    const val CATCHER_JOBS = PREFIX + "catcher_jobs"
    const val INVOKE_KEEPALIVE = PREFIX + "invoke_keepalive"
    const val RULE_MIRROR_ENABLED = PREFIX + "rule_mirror_enabled"
    const val RULE_MIRROR_URL = PREFIX + "rule_mirror_url"
    const val NATIVE_HOLD_DELAY = PREFIX + "native_hold_delay"
    const val FORCE_HOLD_EXTRA = PREFIX + "force_hold_extra"
    const val CTA_BYPASS = PREFIX + "cta_bypass"
    const val ANALYTICS_OFF = PREFIX + "analytics_off"
    const val DOUBLE_PRESS_INTERVAL = PREFIX + "double_press_interval"

    // Long-press timing defaults and the values accepted from settings.
    private const val NATIVE_HOLD_DEFAULT = 200   // ms
    /**
     * Accepted native long-press delays in ms; nativeHoldDelay maps any other stored value to 200.
     */
    val NATIVE_HOLD_CHOICES = listOf(200, 250, 300, 350, 400)

    val FORCE_HOLD_EXTRA_CHOICES = listOf(50, 100, 150, 200)

    // Double-press detection window for the gesture monitor.
    private const val DOUBLE_PRESS_DEFAULT = 200
    /**
     * Accepted double-press windows in ms; setDoublePressInterval ignores values outside this
     * list.
     */
    val DOUBLE_PRESS_CHOICES = listOf(100, 150, 200, 300, 400)

    /** Toggles shown in the settings UI, with their titles, summaries and defaults. */
    val SWITCHES = listOf(
        SwitchMeta(
            SCREEN_HOLD,
            "\u5f3a\u5236\u6293\u53d6",
            "\u666e\u901a\u6293\u53d6\u672a\u53d6\u5f97\u5185\u5bb9\u65f6\uff0c\u8bc6\u522b\u957f\u6309\u4f4d\u7f6e\u7684\u5c4f\u5e55\u5185\u5bb9",
            false,
        ),
        SwitchMeta(
            SUPPRESS_APP_HOLD,
            "\u5c4f\u853d\u624b\u52bf",
            "\u7b49\u5f85\u666e\u901a\u6293\u53d6\u540e\u53d6\u6d88\u4ecd\u5728\u8fdb\u884c\u7684\u957f\u6309\uff0c\u65e0\u6cd5\u64a4\u9500\u5e94\u7528\u5df2\u89e6\u53d1\u7684\u54cd\u5e94",
            false,
        ),
        SwitchMeta(
            PP_OCR,
            "PP-OCRv5 \u5f15\u64ce",
            "\u4f7f\u7528\u5185\u7f6e\u6a21\u578b\uff0c\u5728\u8bbe\u5907\u4e0a\u8bc6\u522b\u4e2d\u82f1\u6587\uff1b\u5173\u95ed\u65f6\u4f7f\u7528\u7cfb\u7edf OCR",
            false,
        ),
        SwitchMeta(
            CATCHER_JOBS,
            "\u6293\u53d6\u4efb\u52a1\u5e38\u5f00",
            "\u4fdd\u6301\u6587\u5b57\u548c\u56fe\u7247\u6293\u53d6\u4efb\u52a1\u542f\u7528\uff0c\u5e76\u4e3a\u672a\u914d\u7f6e\u7684\u9875\u9762\u6dfb\u52a0\u624b\u52bf\u76d1\u542c",
            true,
        ),
        SwitchMeta(
            INVOKE_KEEPALIVE,
            "\u547c\u51fa\u8ba2\u9605\u4fdd\u6d3b",
            "\u6ce8\u518c\u670d\u52a1\u65f6\u91cd\u65b0\u542f\u7528\u6587\u5b57\u548c\u56fe\u7247\u8ba2\u9605\uff0c\u5e76\u8bb0\u5f55\u89e6\u53d1\u60c5\u51b5",
            true,
        ),
        SwitchMeta(
            BLACKLIST_OFF,
            "\u7981\u7528\u4e91\u63a7\u9ed1\u540d\u5355",
            "\u7981\u7528\u4e91\u63a7\u9ed1\u540d\u5355",
            true,
        ),
        SwitchMeta(
            PAGE_CONFIG,
            "\u7981\u7528\u4e91\u63a7\u9650\u5236",
            "\u5ffd\u7565\u4e91\u63a7\u914d\u7f6e\u5bf9\u5e94\u7528\u3001\u9875\u9762\u53ca\u89e6\u53d1\u65b9\u5f0f\u7684\u9650\u5236",
            true,
        ),
        SwitchMeta(
            VALID_AREA,
            "\u89e3\u9664\u5c55\u793a\u7981\u533a",
            "\u5ffd\u7565\u5c4f\u5e55\u4e0a\u4e0b\u533a\u57df\u7684\u89e6\u53d1\u9650\u5236",
            true,
        ),
        SwitchMeta(
            KEYBOARD_GUARD,
            "\u952e\u76d8\u5f39\u51fa\u4e5f\u53ef\u547c\u51fa",
            "\u952e\u76d8\u663e\u793a\u65f6\u4e5f\u5141\u8bb8\u89e6\u53d1\u4f20\u9001\u95e8",
            true,
        ),
        SwitchMeta(
            TASK_QUEUE,
            "\u89e3\u9664\u4efb\u52a1\u5360\u7528",
            "\u8bc6\u522b\u8fdb\u884c\u4e2d\u65f6\u4ecd\u5141\u8bb8\u65b0\u7684\u89e6\u53d1\u8bf7\u6c42",
            true,
        ),
        SwitchMeta(
            PC_MODE,
            "\u5e73\u677f\u684c\u9762\u6a21\u5f0f\u4e0b\u4e5f\u5141\u8bb8\u547c\u51fa",
            "\u684c\u9762\u6a21\u5f0f\u4e0b\u5141\u8bb8\u89e6\u53d1\u4f20\u9001\u95e8",
            false,
        ),
        SwitchMeta(
            FLIP_TINY,
            "\u65c1\u8def\u7ffb\u76d6\u5c0f\u5c4f\u5224\u5b9a",
            "\u5141\u8bb8\u5728\u7ffb\u76d6\u8bbe\u5907\u7684\u5c0f\u5c4f\u4e0a\u89e6\u53d1\u4f20\u9001\u95e8",
            false,
        ),
        SwitchMeta(
            CTA_BYPASS,
            "\u8df3\u8fc7 CTA / \u9690\u79c1\u5f39\u7a97",
            "\u5df2\u540c\u610f\u8fc7\u7684\u8bbe\u5907\u4e0d\u9700\u8981\u5b83\uff1b\u6253\u5f00\u540e\u4e0d\u518d\u5f39 CTA \u4e0e\u9690\u79c1\u9875",
            false,
        ),
        SwitchMeta(
            ANALYTICS_OFF,
            "\u5173\u95ed\u57cb\u70b9\u4e0a\u62a5",
            "\u541e\u6389 Analy \u7684 track* \u4e0a\u62a5",
            false,
        ),
    )

    /**
     * Built once from SWITCHES; a key absent here resolves to false in get and has no observer
     * registered.
     */
    private val defaults: Map<String, Boolean> = SWITCHES.associate { it.key to it.default }

    /**
     * A key read once is not reread from Settings until the observer or retireObservers empties
     * the whole map.
     */
    private val cache = ConcurrentHashMap<String, Boolean>()
    private val bindLock = Any()
    /**
     * Volatile so bindObservers can skip the lock once another thread has stored it;
     * retireObservers unregisters through it.
     */
    @Volatile
    private var observerResolver: ContentResolver? = null
    /**
     * Set by retireObservers and never reset, so no later get can register the observer again;
     * read and written only under bindLock.
     */
    private var observersRetired = false

    /**
     * Shared by all switch keys and called back on the main looper; this onChange overload
     * receives no URI, so it cannot tell which key changed and clears everything.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            cache.clear()
        }
    }

    /**
     * Cached value first; with no context the default is returned without caching. Otherwise the
     * stored string must be exactly true or false, so a missing, unreadable or malformed value
     * such as "1" falls back to the default before being cached.
     */
    fun get(ctx: Context?, key: String): Boolean {
        cache[key]?.let { return it }
        if (ctx == null) return defaults[key] ?: false
        val raw = runCatching {
            Settings.Global.getString(ctx.contentResolver, key)?.toBooleanStrictOrNull()
        }.onFailure { Log.w(TAG, "read $key failed: $it") }.getOrNull()
        val resolved = raw ?: (defaults[key] ?: false)
        cache[key] = resolved
        bindObservers(ctx)
        return resolved
    }

    /** Current native long-press delay (ms); unset or off-list ⇒ the default. */
    fun nativeHoldDelay(ctx: Context): Int =
        globalString(ctx, NATIVE_HOLD_DELAY)?.toIntOrNull()
            ?.takeIf { it in NATIVE_HOLD_CHOICES } ?: NATIVE_HOLD_DEFAULT

    /** Extra hold time (ms); unset or off-list ⇒ 100. */
    fun forceHoldExtra(ctx: Context): Int =
        globalString(ctx, FORCE_HOLD_EXTRA)?.toIntOrNull()
            ?.takeIf { it in FORCE_HOLD_EXTRA_CHOICES } ?: 100

    /** Writes the native long-press delay to the System long-press timeout when it differs. */
    fun syncNativeHold(ctx: Context) {
        runCatching {
            val resolver = ctx.contentResolver
            val requested = nativeHoldDelay(ctx)
            // Thanks to ||, putInt runs only when the values differ: stored -1 (unset) with
            // requested 250 writes 250, stored 250 writes nothing. A false write result fails
            // check and ends up in the log.
            check(
                Settings.System.getInt(
                    resolver,
                    "support_long_press_time_out",
                    -1,
                ) == requested ||
                    Settings.System.putInt(
                        resolver,
                        "support_long_press_time_out",
                        requested,
                    ),
            )
        }.onFailure { Log.w(TAG, "native hold timing unavailable", it) }
    }

    fun set(ctx: Context?, key: String, value: Boolean) {
        if (ctx == null) return
        // Cached only once the write is stored, so a failed write leaves later reads on the stored value.
        runCatching {
            // value.toString() yields exactly "true" or "false", the only strings get's strict
            // parse accepts.
            if (Settings.Global.putString(ctx.contentResolver, key, value.toString())) cache[key] = value
        }.onFailure { Log.e(TAG, "write $key failed: $it") }
    }

    /**
     * No caching; a null context or a read failure returns null, the same as an unset key.
     */
    fun globalString(ctx: Context?, key: String): String? {
        if (ctx == null) return null
        return runCatching { Settings.Global.getString(ctx.contentResolver, key) }
            .onFailure { Log.w(TAG, "read $key failed: $it") }.getOrNull()
    }

    /**
     * Returns putString's result, or false for a null context or an exception; the boolean cache
     * is not touched.
     */
    fun putGlobalString(ctx: Context?, key: String, value: String): Boolean {
        if (ctx == null) return false
        return runCatching {
            Settings.Global.putString(ctx.contentResolver, key, value)
        }.onFailure { Log.e(TAG, "write $key failed: $it") }.getOrDefault(false)
    }

    /**
     * Double-press detection window for the gesture monitor. When unset, return
     * the default; when off-list, write back the default and return it.
     */
    fun doublePressInterval(ctx: Context?): Int {
        // Unset, or a null context, returns the default without writing anything.
        val raw = globalString(ctx, DOUBLE_PRESS_INTERVAL) ?: return DOUBLE_PRESS_DEFAULT
        val value = raw.toIntOrNull()
        // Non-numeric or off-list values are repaired in storage, e.g. "250" or "abc" becomes
        // "200"; the write result is ignored, so 200 is returned even if storing fails.
        if (value == null || value !in DOUBLE_PRESS_CHOICES) {
            setDoublePressInterval(ctx, DOUBLE_PRESS_DEFAULT)
            return DOUBLE_PRESS_DEFAULT
        }
        return value
    }

    fun setDoublePressInterval(ctx: Context?, ms: Int) {
        if (ms in DOUBLE_PRESS_CHOICES)
            putGlobalString(ctx, DOUBLE_PRESS_INTERVAL, ms.toString())
    }

    /**
     * Unregisters the observer, blocks future binding and empties the cache; later get calls still
     * cache their results, but nothing clears them afterwards.
     */
    internal fun retireObservers() {
        synchronized(bindLock) {
            observerResolver?.unregisterContentObserver(observer)
            observerResolver = null
            observersRetired = true
            cache.clear()
        }
    }

    /** Whether the installed content catcher APK contains a classes2.dex entry. */
    fun aesBridgeAvailable(ctx: Context?): Boolean {
        if (ctx == null) return false
        return runCatching {
            val info = ctx.packageManager
                .getApplicationInfo(CATCHER, 0)
            // A missing sourceDir counts as unavailable; a package that is not installed throws
            // inside runCatching and also yields false.
            val source = info.sourceDir ?: return@runCatching false
            ZipFile(source).use { it.getEntry("classes2.dex") != null }
        }.onFailure { Log.w(TAG, "aes bridge detect failed: $it") }.getOrDefault(false)
    }

    /**
     * The volatile check skips the lock once bound; the recheck under bindLock stops two threads
     * from registering twice or registering after retirement.
     */
    private fun bindObservers(ctx: Context) {
        if (observerResolver != null) return
        synchronized(bindLock) {
            if (observersRetired || observerResolver != null) return
            for (key in defaults.keys) {
                // A failure for one key is ignored and the loop continues; observerResolver is set
                // afterwards even if every registration failed, so none is retried.
                runCatching {
                    ctx.contentResolver.registerContentObserver(
                        Settings.Global.getUriFor(key), false, observer,
                    )
                }
            }
            observerResolver = ctx.contentResolver
        }
    }

    const val CATCHER = "com.miui.contentcatcher"
    const val HOST = "com.miui.contentextension"
}
