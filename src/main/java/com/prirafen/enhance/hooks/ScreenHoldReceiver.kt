/*
 * Hooks the host service's onStartCommand so that an intent carrying ScreenHoldHook.ACTION becomes
 * a locally built text-pick request once the original handler has run. install resolves every
 * reflective class, method and field first, and adds no hook if any lookup returns null. Inside
 * the hook, checks run in order and each ends in a logged skip: feature flag, idle task, system
 * setting, unlocked interactive screen, signature-guarded service, fresh request, matching
 * foreground activity, opt-out metadata, touch points, native consent and presentation guards.
 * When all pass, it builds a content result, publishes it in the service's static state and calls
 * parseInjectorToken then onPickText, rolling that state back if they throw.
 */
package com.prirafen.enhance.hooks

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.graphics.PointF
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings

import com.prirafen.enhance.config.Config
import com.prirafen.enhance.util.L

import io.github.libxposed.api.XposedInterface

import java.lang.reflect.Method

internal object ScreenHoldReceiver {
    /**
     * Bundle key set to true in the pick-mode extras of every pick dispatched by this hook.
     */
    const val FORCE_LOCAL = "prirafen_enh_force_local"

    fun install(api: XposedInterface, cl: ClassLoader) {
        val service = cls(cl, ScreenHoldHook.SERVICE) ?: return
        val start = method(service, "onStartCommand", Intent::class.java, INT, INT) ?: return
        val listener = cls(cl, "com.miui.contentextension.services.TextContentExtensionService\$1") ?: return
        val onReceived = methodAny(listener, "onContentReceived") ?: return
        val tokenClass = cls(cl, "miui.contentcatcher.sdk.Token") ?: return
        // The content result type is taken from the parameter of onContentReceived, and single()
        // requires exactly one parameter.
        val contentResultClass = onReceived.parameterTypes.single()
        val newToken = tokenClass.getConstructor(String::class.java, String::class.java, INT)
        val setToken = contentResultClass.getMethod("setInjectorToken", tokenClass)
        val addContent = contentResultClass.getMethod("addContent", String::class.java, String::class.java, Any::class.java)
        val addProperty = contentResultClass.getMethod("addProperty", String::class.java, Any::class.java)
        val catcherResult = field(service, "mCatcherResult") ?: return
        val finished = field(service, "sIsTaskFinished") ?: return
        val onPickText = method(service, "onPickText", contentResultClass) ?: return
        val parseToken = method(service, "parseInjectorToken", contentResultClass) ?: return
        val textMode = field(service, "sIsTextMode") ?: return
        val otherMode = field(service, "sIsOtherMode") ?: return
        val testing = field(service, "mIsTesting") ?: return
        val keyboard = field(service, "sKeyboardIsShowing") ?: return
        // Each of these resolves a static host helper that takes one Context, and any missing
        // helper stops installation.
        val enabled = contextMethod(cl, "utils.PrirafenSettingUtils", "isPrirafenEnable") ?: return
        val privacy = contextMethod(cl, "utils.CtaAndPrivacyUpdateUtil", "shouldShowPrivacyPage") ?: return
        val clipboardPrivacy = contextMethod(cl, "clipboard.utils.ClipboardUtils", "isShowPrivacyDialog") ?: return
        val pcMode = contextMethod(cl, "utils.MiuiPadUtils", "isPcMode") ?: return
        val topActivity = contextMethod(cl, "utils.Utilities", "getTopActivity") ?: return
        api.hook(start).intercept { chain ->
            val result = chain.proceed()
            val intent = chain.getArg(0) as? Intent
            if (intent != null && intent.action == ScreenHoldHook.ACTION) {
                val ctx = chain.thisObject as? Context
                if (ctx != null) {
                    L.d("ScreenHold", "system hold received")
                    // skipped() returns Unit, so return@runCatching skipped(...) logs the reason
                    // and leaves the block as a success, without reaching onFailure.
                    runCatching {
                        if (Config.globalString(ctx, Config.SCREEN_HOLD) != "true") return@runCatching skipped("feature disabled")
                        // The static sIsTaskFinished is false while an earlier pick is still in
                        // progress, and a new one is not started over it.
                        if (!finished.getBoolean(null)) return@runCatching skipped("portal already active")
                        // A missing setting reads as 0, which counts as disabled.
                        val nativeEnabled = Settings.System.getInt(
                            ctx.contentResolver,
                            ScreenHoldHook.K_ENABLED,
                            0
                        ) == 1
                        if (!nativeEnabled) return@runCatching skipped("system long press disabled")
                        val keyguard = ctx.getSystemService(KeyguardManager::class.java)
                        // A null KeyguardManager counts as locked, and a null PowerManager counts
                        // as not interactive.
                        if (keyguard == null || keyguard.isKeyguardLocked ||
                            ctx.getSystemService(PowerManager::class.java)?.isInteractive != true
                        ) {
                            return@runCatching skipped("screen locked or off")
                        }
                        val pm = ctx.packageManager
                        val info = pm.getServiceInfo(
                            ComponentName(Config.HOST, ScreenHoldHook.SERVICE),
                            0
                        )
                        // The native service must still be guarded by a signature permission.
                        val permission = "hyperos.permission.START_PRIRAFEN_EXTENSION_SERVICE"
                        // Both conditions must hold: the service declares exactly this permission,
                        // and that permission has signature protection. Lookup exceptions from
                        // getServiceInfo or getPermissionInfo fall through to onFailure.
                        val granted = info.permission == permission &&
                            pm.getPermissionInfo(permission, 0).protection == PermissionInfo.PROTECTION_SIGNATURE
                        if (!granted) return@runCatching skipped("native service permission mismatch")
                        // The sender must stamp "at" with uptimeMillis. With at = now - 300 the
                        // age is 300 and the request passes. A future stamp gives a negative age
                        // and is rejected. A missing stamp gives the whole uptime, which is
                        // accepted only within the first second after boot.
                        val age = SystemClock.uptimeMillis() - intent.getLongExtra("at", 0L)
                        if (age !in 0L..1_000L) return@runCatching skipped("request expired ($age ms)")
                        val target = intent.getParcelableExtra("target", ComponentName::class.java)
                            ?: return@runCatching skipped("missing target")
                        // The comparison uses equals, so a null top activity or one with a
                        // different component means skip.
                        if (topActivity.invoke(null, ctx) != target) {
                            return@runCatching skipped("foreground unavailable or changed")
                        }
                        // When the activity has no metadata, the opt-out check is false, so the
                        // pick goes ahead.
                        val activity = pm.getActivityInfo(target, PackageManager.GET_META_DATA)
                        if (activity.metaData?.getBoolean("catcher_not_fetch") == true) {
                            return@runCatching skipped("activity opted out")
                        }
                        val first = touch(intent, "x", "y")
                            ?: return@runCatching skipped("invalid touch point")
                        // If either x2 or y2 is present, both must be valid. A half-supplied
                        // second point rejects the whole request instead of falling back to one
                        // point.
                        val second = if (intent.hasExtra("x2") ||
                            intent.hasExtra("y2")
                        ) {
                            touch(intent, "x2", "y2")
                                ?: return@runCatching skipped("invalid second touch point")
                        } else {
                            null
                        }
                        // Comparing with true and false, not casting, means a null or non-Boolean
                        // return also counts as refusal.
                        if (enabled.invoke(null, ctx) != true ||
                            privacy.invoke(null, ctx) != false ||
                            clipboardPrivacy.invoke(null, ctx.applicationContext) != false
                        ) {
                            return@runCatching skipped("native consent or master switch")
                        }
                        // && binds tighter than ||, so a showing keyboard blocks the pick only
                        // when KEYBOARD_GUARD is off. mIsTesting is read from the service
                        // instance, while the other flags are static.
                        if (testing.getBoolean(ctx) ||
                            pcMode.invoke(null, ctx) != false ||
                            keyboard.getBoolean(null) && !Config.get(ctx, Config.KEYBOARD_GUARD)
                        ) {
                            return@runCatching skipped("native presentation guard")
                        }
                        val contentResult = contentResultClass.getConstructor().newInstance()
                        // The token carries the target's package and class name, with 0 as the
                        // third argument.
                        setToken.invoke(
                            contentResult,
                            newToken.newInstance(target.packageName, target.className, 0)
                        )
                        val pickMode = Bundle()
                        pickMode.putString("viewContent", "")
                        pickMode.putBoolean(FORCE_LOCAL, true)
                        // The array holds one or two points. The coordinate property uses only the
                        // first point, so (120.5, 300.0) becomes "120.5-300.0".
                        pickMode.putParcelableArray("touch_points", listOfNotNull(first, second).toTypedArray())
                        addContent.invoke(contentResult, "text_pick", "pick_mode", pickMode)
                        addProperty.invoke(contentResult, "coordinate", "${first.x}-${first.y}")
                        // Snapshot of the static state, used for rollback if the native calls
                        // throw.
                        val previousResult = catcherResult.get(null)
                        val previousTextMode = textMode.getBoolean(null)
                        val previousOtherMode = otherMode.getBoolean(null)
                        // The result is published before parseInjectorToken and onPickText run.
                        catcherResult.set(null, contentResult)
                        // The modes are set after parseInjectorToken and before onPickText, so
                        // onPickText sees text mode on and other mode off.
                        try {
                            parseToken.invoke(ctx, contentResult)
                            textMode.setBoolean(null, true)
                            otherMode.setBoolean(null, false)
                            onPickText.invoke(ctx, contentResult)
                        } catch (error: Exception) {
                            // Restore the previous state unless another pick has replaced it meanwhile.
                            if (catcherResult.get(null) === contentResult) {
                                catcherResult.set(null, previousResult)
                                textMode.setBoolean(null, previousTextMode)
                                otherMode.setBoolean(null, previousOtherMode)
                            }
                            // The rethrown exception reaches onFailure. For an exception raised
                            // inside a reflective invoke, the logged name is that of its cause.
                            throw error
                        }
                        L.i("ScreenHold", "local pick dispatched")
                    }.onFailure { error ->
                        L.w(
                            "ScreenHold",
                            "local pick unavailable: ${(error.cause ?: error).javaClass.simpleName}"
                        )
                    }
                }
            }
            result
        }
    }

    /**
     * Resolves a class under com.miui.contentextension and its method taking a single Context. It
     * returns null if either is absent.
     */
    private fun contextMethod(loader: ClassLoader, className: String, methodName: String): Method? {
        val owner = cls(loader, "com.miui.contentextension.$className") ?: return null
        return method(owner, methodName, Context::class.java)
    }

    /**
     * NaN is the default, so a missing extra fails isFinite. Negative values are rejected and zero
     * is allowed: (-1, 40) gives null, while (0, 40) gives a point.
     */
    private fun touch(intent: Intent, xName: String, yName: String): PointF? {
        val x = intent.getFloatExtra(xName, Float.NaN)
        val y = intent.getFloatExtra(yName, Float.NaN)
        return if (x.isFinite() && y.isFinite() && x >= 0f && y >= 0f) PointF(x, y) else null
    }

    /**
     * Returns Unit, so callers can use it as the value of return@runCatching.
     */
    private fun skipped(reason: String) {
        L.d("ScreenHold", "system hold skipped: $reason")
    }
}
