/*
 * Hooks the host text-extraction service and two helper classes so that Config switches can clear
 * the static keyboard-showing flag, mark the pick task as finished, and force isPcMode and
 * isTinyScreen to false. Each target is looked up on its own, so a missing one is passed over
 * while the rest still install. Only a missing service class stops installation.
 */
package com.prirafen.enhance.hooks

import android.content.Context

import com.prirafen.enhance.config.Config
import com.prirafen.enhance.util.L
import com.prirafen.enhance.xposed.Runtime

import io.github.libxposed.api.XposedInterface

import java.lang.reflect.Field

internal object ServiceGuardHook {
    /**
     * Set before any lookup, so a later call returns at once even if the first one found nothing.
     */
    @Volatile private var installed = false
    private const val SVC        = "com.miui.contentextension.services.TextContentExtensionService"
    private const val CALLBACK   = "com.miui.contentextension.services.TextContentExtensionService\$1"
    private const val KB_RECEIVER= "com.miui.contentextension.services.TextContentExtensionService\$KeyboardWatcherReceiver"
    private const val PAD        = "com.miui.contentextension.utils.MiuiPadUtils"
    private const val DEV        = "miuix.os.DeviceHelper"

    fun install(api: XposedInterface, cl: ClassLoader) {
        if (installed) return
        installed = true
        val svc = cls(cl, SVC) ?: return L.w("ServiceGuard", "$SVC missing")
        // These lookups may yield null, and release tolerates that.
        val sKb   = field(svc, "sKeyboardIsShowing")
        val sTask = field(svc, "sIsTaskFinished")

        // Release runs before the original onStartPick, so the service sees the cleared flags.
        methodAny(svc, "onStartPick")?.let { m ->
            api.hook(m).intercept { chain ->
                release(ctxFromArg(chain), sKb, sTask)
                chain.proceed()
            }
            L.i("ServiceGuard", "onStartPick hooked")
        }

        cls(cl, CALLBACK)?.let { cb ->
            methodsAny(cb, "onContentReceived").forEach { m ->
                api.hook(m).intercept { chain ->
                    val bundle = chain.getArg(0)
                    // A result whose property map has observe_control_event leaves the flags
                    // untouched. A missing or non-map property map counts as a normal result and
                    // releases them.
                    val isKeepAlive = (callNoArgs(bundle, "getPropertyMap") as? Map<*,*>)?.containsKey("observe_control_event") == true
                    if (!isKeepAlive) release(ctxFromArg(chain), sKb, sTask)
                    chain.proceed()
                }
                L.i("ServiceGuard", "onContentReceived hooked")
            }
        }

        cls(cl, KB_RECEIVER)?.let { rx ->
            methodsAny(rx, "onReceive").forEach { m ->
                api.hook(m).intercept { chain ->
                    chain.proceed()
                    // This runs after the original onReceive, so clearing the flag overrides
                    // whatever the receiver just set. The hook returns null because it replaces a
                    // void method's result.
                    val ctx = ctxFromArg(chain) ?: Runtime.ctx()
                    if (ctx != null && Config.get(ctx, Config.KEYBOARD_GUARD)) {
                        runCatching { sKb?.setBoolean(null, false) }
                    }
                    null
                }
                L.i("ServiceGuard", "KeyboardWatcherReceiver.onReceive hooked")
            }
        }

        cls(cl, PAD)?.let { pad ->
            method(pad, "isPcMode", Context::class.java)?.let { m ->
                api.hook(m).intercept { chain ->
                    if (cfg(chain, Config.PC_MODE)) false else chain.proceed()
                }
                L.i("ServiceGuard", "isPcMode hooked")
            }
        }

        cls(cl, DEV)?.let { dev ->
            method(dev, "isTinyScreen", Context::class.java)?.let { m ->
                api.hook(m).intercept { chain ->
                    if (cfg(chain, Config.FLIP_TINY)) false else chain.proceed()
                }
                L.i("ServiceGuard", "isTinyScreen hooked")
            }
        }
    }

    /**
     * Does nothing without a context. Each flag is controlled by its own switch, and reflective
     * failures are ignored.
     */
    private fun release(ctx: Context?, sKb: Field?, sTask: Field?) {
        ctx ?: return
        if (Config.get(ctx, Config.KEYBOARD_GUARD))
            runCatching { sKb?.setBoolean(null, false) }
        if (Config.get(ctx, Config.TASK_QUEUE))
            runCatching { sTask?.setBoolean(null, true) }
    }
}
