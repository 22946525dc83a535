package com.prirafen.enhance.hooks

import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.prirafen.enhance.config.Config
import com.prirafen.enhance.util.L
import com.prirafen.enhance.xposed.Runtime
import io.github.libxposed.api.XposedInterface

/**
 * Keeps the native text content extension service listening: the network key
 * reads as enabled, the idle shutdown is skipped and the catcher subscriptions
 * are re-armed.
 */
object InvokeHook {
    private const val UTIL = "com.miui.contentextension.utils.ContentCatcherUtil"
    private const val SVC = "com.miui.contentextension.services.TextContentExtensionService"
    private const val CALLBACK = "com.miui.contentextension.services.TextContentExtensionService\$1"
    private const val K_NET = "content_catcher_network_enabled_content_extension"

    @Volatile private var installed = false

    fun install(api: XposedInterface, cl: ClassLoader) {
        if (installed) return
        installed = true

        // While keep-alive is on, the network key always reads as 1.
        cls(cl, UTIL)?.let { u ->
            method(u, "getIntForUser", Context::class.java, String::class.java)?.let { m ->
                api.hook(m).intercept { chain ->
                    if (cfg(chain, Config.INVOKE_KEEPALIVE) && (arg(chain, 1) == K_NET))
                        return@intercept 1
                    chain.proceed()
                }
                L.i("Invoke", "getIntForUser hooked")
            }
        }
        // A long-press mode of 1 or 2 from system settings takes precedence.
        cls(cl, UTIL)?.let { u ->
            method(u, "getCatcherPressMode", Context::class.java)?.let { m ->
                api.hook(m).intercept { chain ->
                    val mode = (chain.getArg(0) as? Context)?.let {
                        Settings.System.getInt(it.contentResolver, "support_long_press_mode", 0)
                    }
                    if (mode == 1 || mode == 2) return@intercept mode
                    chain.proceed()
                }
            }
        }

        // Re-arm the subscriptions after the catcher config is switched.
        cls(cl, UTIL)?.let { u ->
            method(u, "switchCatcherConfig", Context::class.java, BOOL)?.let { m ->
                api.hook(m).intercept { chain ->
                    chain.proceed()
                    if (keepListener(ctxFromArg(chain))) rearm(ctxFromArg(chain))
                    null
                }
                L.i("Invoke", "switchCatcherConfig hooked")
            }
        }
        // Skip the idle shutdown while the listener is to be kept.
        cls(cl, SVC)?.let { svc ->
            method(svc, "scheduleStopSelfJob")?.let { m ->
                api.hook(m).intercept { chain ->
                    if (keepListener(Runtime.of(chain.thisObject))) null else chain.proceed()
                }
                L.i("Invoke", "idle listener shutdown hooked")
            }
        }
        // Re-arm the subscriptions each time the service registers its listener.
        cls(cl, SVC)?.let { svc ->
            for (m in methodsAny(svc, "registerContentListener")) {
                api.hook(m).intercept { chain ->
                    chain.proceed()
                    val context = Runtime.of(chain.thisObject)
                    if (keepListener(context))
                        rearm(context)
                    null
                }
                L.i("Invoke", "registerContentListener hooked")
            }
        }
        // Log a summary of every content result the service callback receives.
        cls(cl, CALLBACK)?.let { cb ->
            for (m in methodsAny(cb, "onContentReceived")) {
                api.hook(m).intercept { chain ->
                    L.i("Invoke", "content arrived: ${describe(arg(chain, 0))}")
                    chain.proceed()
                }
                L.i("Invoke", "onContentReceived hooked")
            }
        }
    }

    /**
     * Re-arms the subscriptions and starts the native service before the copy
     * direct page opens.
     */
    fun beforeCopyDirectPage(ctx: Context) {
        if (!keepListener(ctx)) return
        rearm(ctx)
        try {
            ctx.startService(Intent().setClassName(
                Config.HOST,
                SVC
            ))
        } catch (t: Throwable) {
            L.w("Invoke", "start native listener failed: ${t.javaClass.simpleName}")
        }
    }

    /** Requests native listener registration after a reload when the network key is enabled. */
    internal fun restoreAfterReload(ctx: Context) {
        if (Settings.System.getInt(ctx.contentResolver, K_NET, 0) != 1) return
        try {
            checkNotNull(ctx.startService(Intent().setClassName(
                Config.HOST,
                SVC
            )))
            L.i("Invoke", "requested native listener registration after reload")
        } catch (t: Throwable) {
            L.w("Invoke", "native listener registration failed: $t")
        }
    }

    /** True when keep-alive is configured and the network key is enabled. */
    private fun keepListener(ctx: Context?): Boolean =
        ctx != null
            && Config.get(ctx, Config.INVOKE_KEEPALIVE)
            && Settings.System.getInt(ctx.contentResolver, K_NET, 0) == 1

    /** Re-enables the text and image pick subscriptions through ContentCatcherManager. */
    private fun rearm(ctx: Context?) {
        if (ctx == null) return
        try {
            val managerClass = Class.forName("miui.contentcatcher.sdk.ContentCatcherManager")
            val instance = managerClass.getMethod("getInstance").invoke(null)
            val upd = managerClass.getMethod("updateClientConfig", String::class.java, String::class.java, BOOL)
            upd.invoke(instance, Config.HOST, "text_pick", true)
            upd.invoke(instance, Config.HOST, "image_pick", true)
            L.d("Invoke", "subscriptions re-armed")
        } catch (t: Throwable) {
            L.w("Invoke", "re-arm failed: $t")
        }
    }

    /** Summarises a content result by field presence without logging its text. */
    private fun describe(result: Any?): String = try {
        val getParams = result?.javaClass?.getMethod("getParams", String::class.java)
        val text = getParams?.invoke(result, "text_pick")
        val image = getParams?.invoke(result, "image_pick")
        @Suppress("UNCHECKED_CAST")
        val props = result?.javaClass?.getMethod("getPropertyMap")?.invoke(result) as? Map<String, Any>
        val control = props?.get("observe_control_event")
        val event = when (control) {
            "257" -> "back"
            "258" -> "move"
            else -> if (props != null && props.containsKey("observe_control_event")) "other" else null
        }
        "text=${text != null} image=${image != null} props=${props?.keys}" +
            if (event == null) "" else " control=$event"
    } catch (_: Throwable) {
        "result unavailable"
    }
}
