package com.prirafen.enhance.hooks

import com.prirafen.enhance.util.L
import io.github.libxposed.api.XposedInterface

/**
 * Remembers the last positive NER type and replays onNerReady on the splash
 * float view when the monitor reported it while no listener was attached.
 */
object NerReplayHook {
    private const val MONITOR = "com.miui.contentextension.clipboard.ClipboardMonitor"
    private const val SPLASH = "com.miui.contentextension.text.floatview.PrirafenSplashFloatView"

    @Volatile private var pending = false
    @Volatile private var lastNerType = -1

    fun install(api: XposedInterface, cl: ClassLoader) {
        val monitor = cls(cl, MONITOR) ?: run {
            L.w("NerReplay", "ClipboardMonitor missing")
            return
        }

        // Remember the last positive detection type.
        cls(cl, "com.miui.contentextension.utils.ContentExtentionNerUtils")?.let { nerUtils ->
            method(nerUtils, "getNerType", String::class.java)?.let { m ->
                api.hook(m).intercept { chain ->
                    val result = chain.proceed()
                    if (result is Int && result > 0) lastNerType = result
                    result
                }
                L.i("NerReplay", "getNerType hooked")
            }
        }

        // Mark a replay as pending when the monitor has no listener to deliver to.
        method(monitor, "onNerReady", INT)?.let { m ->
            api.hook(m).intercept { chain ->
                // The static listener field holds a reference; its get() yields the listener or null.
                val listener = runCatching {
                    field(monitor, "mNerListener")?.get(null)?.let {
                        it.javaClass.getMethod("get").invoke(it)
                    }
                }.getOrNull()

                val result = chain.proceed()

                // Only a dropped positive type is replayed; a dropped 0 leaves nothing to replay.
                if (listener == null && (arg(chain, 0) as? Int ?: 0) > 0) {
                    pending = true
                    L.w("NerReplay", "ner=${arg(chain,0)} dropped (no listener), will replay")
                } else pending = false
                result
            }
            L.i("NerReplay", "onNerReady hooked")
        }

        // Once the float view is shown and not yet NER-ready, replay the dropped onNerReady.
        cls(cl, SPLASH)?.let { c ->
            method(c, "showClipboardFloatView")?.let { m ->
                api.hook(m).intercept { chain ->
                    val result = chain.proceed()
                    val that = chain.thisObject
                    if (that != null && pending) {
                        val type = lastNerType
                        val ready = fieldDeep(that, "mIsNerReady")?.get(that) as? Boolean
                        if (ready == false && type > 0) {
                            pending = false
                            runCatching {
                                that.javaClass.getMethod("onNerReady", INT).invoke(that, type)
                                L.i("NerReplay", "replayed onNerReady type=$type")
                            }.onFailure { L.w("NerReplay", "replay: ${it.message}") }
                        }
                    }
                    result
                }
                L.i("NerReplay", "showClipboardFloatView hooked")
            }
        }

        // Clear the replay state when the float view is destroyed.
        cls(cl, SPLASH)?.let { c ->
            methodDeep(c, "onDestroy")?.let { (owner, _) ->
                method(owner, "onDestroy")?.let { m ->
                    api.hook(m).intercept { chain ->
                        pending = false
                        lastNerType = -1
                        chain.proceed()
                    }
                    L.i("NerReplay", "onDestroy hooked")
                }
            }
        }
    }
}
