/*
 * Swaps the icon on shrink recommendation cards for URL, LOC, TEL and MAIL entities with the icon
 * of the local app that would handle the action. When bindNerInfo runs on a shrink card, the hook
 * builds the action intent from clipboard text and resolves an icon. It then runs the bind inside
 * withLocalIcon, which keeps that icon in a thread-local. The loadIcon hook, reached on the same
 * thread during that bind, replaces its arguments with the stored icon and an empty string.
 * Outside such a bind, loadIcon runs untouched.
 */
package com.prirafen.enhance.hooks

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import com.prirafen.enhance.util.L
import io.github.libxposed.api.XposedInterface

object BubbleIcon {
    /**
     * Holds the icon for the bind in progress on this thread. Null means no override, and loadIcon
     * then proceeds with its own arguments.
     */
    private val bindingIcon = ThreadLocal<Drawable?>()

    /** Resolve the actual default browser, never a generic web handler. */
    fun defaultBrowser(ctx: Context): String? {
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        return ctx.packageManager
            .resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo
            ?.packageName
            ?.takeIf { it != "android" && it != "com.android.intentresolver" }
    }

    /**
     * Resolve the real local owner icon for an action. URL resolution prefers the
     * user's default browser; every other target follows its own Android package.
     */
    fun localIcon(
        ctx: Context,
        intent: Intent?,
        website: Boolean = false,
    ): Drawable {
        val pm = ctx.packageManager
        // Packages are tried in order: the default browser for websites, then the intent's
        // component, then its package, then the activity it resolves to. For example, a TEL intent
        // with neither component nor package falls through to the resolved activity's package.
        val pkg = (if (website) defaultBrowser(ctx) else null)
            ?: intent?.let {
                it.component?.packageName
                    ?: it.`package`
                    ?: pm.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY)
                        ?.activityInfo
                        ?.packageName
            }
        val icon = pkg
            ?.takeIf { it != "android" && it != "com.android.intentresolver" }
            ?.let { runCatching { pm.getApplicationIcon(it) }.getOrNull() }
        L.d("BubbleIcon", "action icon: ${if (icon == null) "system fallback" else pkg}")
        return icon ?: pm.defaultActivityIcon
    }

    /** Scope a locally computed icon to one native card bind. */
    fun <T> withLocalIcon(icon: Drawable, bind: () -> T): T {
        // Restoring the previous value, rather than always clearing it, keeps nested binds intact.
        // The finally block stops a stale icon from reaching later loadIcon calls if bind throws.
        val previous = bindingIcon.get()
        bindingIcon.set(icon)
        return try {
            bind()
        } finally {
            if (previous == null) bindingIcon.remove() else bindingIcon.set(previous)
        }
    }

    fun install(api: XposedInterface, cl: ClassLoader) {
        val entity = cls(cl, "com.miui.contentextension.data.recognition.Entity") ?: return
        val base = cls(cl, "com.miui.contentextension.text.cardview.PrirafenRecommendBaseCard") ?: return
        val shrink = cls(cl, "com.miui.contentextension.text.cardview.PrirafenRecommendShrinkCard") ?: return
        val bind = method(base, "bindNerInfo", entity) ?: return
        val sourceIcon = cls(cl, "com.miui.contentextension.view.SourceIcon") ?: return
        val loadIcon = method(sourceIcon, "loadIcon", Drawable::class.java, String::class.java) ?: return
        val clipboard = cls(cl, "com.miui.contentextension.clipboard.utils.ClipboardUtils") ?: return
        val generateIntent = method(clipboard, "generateNerIntent", Context::class.java, String::class.java, String::class.java) ?: return
        val service = cls(cl, "com.miui.contentextension.services.TextContentExtensionService") ?: return
        val clipboardContent = method(service, "getClipboardContent") ?: return

        api.hook(loadIcon).intercept { chain ->
            val icon = bindingIcon.get()
            if (icon == null) chain.proceed() else chain.proceed(arrayOf(icon, ""))
        }

        api.hook(bind).intercept { chain ->
            val view = chain.thisObject as? View ?: return@intercept chain.proceed()
            // Non-shrink cards and binds already running under an icon proceed without computing a
            // new one.
            if (!shrink.isInstance(view) || bindingIcon.get() != null) return@intercept chain.proceed()
            val icon = runCatching {
                // Any exception in this block is caught and reported, and the bind then proceeds
                // with its original icon.
                val type = callNoArgs(chain.getArg(0), "getEntityClass") as? String
                if (type !in setOf("URL", "LOC", "TEL", "MAIL")) return@runCatching null
                // Both invoke calls pass a null receiver, so getClipboardContent and
                // generateNerIntent are called as static methods.
                val raw = clipboardContent.invoke(null) as? String
                val intent = generateIntent.invoke(null, view.context, type, raw) as? Intent
                localIcon(
                    ctx = view.context,
                    intent = intent,
                    website = type == "URL",
                )
            }.onFailure {
                L.w("BubbleIcon", "local icon unavailable: ${it.javaClass.simpleName}")
            }.getOrNull()
            if (icon == null) chain.proceed() else withLocalIcon(icon) { chain.proceed() }
        }
        L.i("BubbleIcon", "local action icon binding installed")
    }
}
