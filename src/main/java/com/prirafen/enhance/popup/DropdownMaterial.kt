/*
 * Draws a rounded dropdown background: in dark theme a Compose box filled with the theme's
 * surfaceContainer colour, in light theme an Android View with a rounded GradientDrawable. Once
 * that View is attached to a window, applyDropdownMaterial looks up miuix classes through the
 * context's class loader. It tries glass first, then background blur with optional blend, bloom
 * stroke and shadow configs. If a native path succeeds, the drawable is made transparent so only
 * the material shows. Any reflection failure is caught and logged, which leaves the opaque
 * drawable in place.
 */
package com.prirafen.enhance.popup

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Parcelable
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.prirafen.enhance.util.L
import kotlin.math.roundToInt
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun DropdownSurface(modifier: Modifier, radiusDp: Int) {
    val scheme = MiuixTheme.colorScheme
    if (isSystemInDarkTheme()) {
        Box(modifier.background(scheme.surfaceContainer, RoundedCornerShape(radiusDp.dp)))
    } else {
        // Converted here because the factory lambda below is not composable and cannot read the
        // theme itself.
        val tint = scheme.surfaceContainer.toArgb()
        AndroidView(factory = { ctx ->
            View(ctx).apply {
                // getIdentifier returns 0 when the named colour is absent from this package, and
                // then the theme tint is used.
                val fall = ctx.resources.getIdentifier("miuix_appcompat_dropdown_popup_background_color_light", "color", ctx.packageName)
                // Alpha is forced to full so the fallback fill is opaque, e.g. 0x80FFFFFF becomes
                // 0xFFFFFFFF.
                val color = (if (fall != 0) ctx.getColor(fall) else tint) or 0xff000000.toInt()
                background = GradientDrawable().apply {
                    // Converts dp to pixels, e.g. 12 at density 2.75 gives a 33 px corner radius.
                    cornerRadius = radiusDp * ctx.resources.displayMetrics.density
                    setColor(color)
                }
                clipToOutline = true
                // Material setup runs only once the view is attached; otherwise it waits for the
                // first attach, and the listener removes itself so a later reattach does not
                // repeat it.
                if (isAttachedToWindow) applyDropdownMaterial() else addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) { removeOnAttachStateChangeListener(this); this@apply.applyDropdownMaterial() }
                    override fun onViewDetachedFromWindow(v: View) {}
                })
            }
        }, modifier = modifier)
    }
}

// Applies the system's native dropdown glass or blur material via reflection; falls back to the opaque background.
private fun View.applyDropdownMaterial() {
    val classLoader = context.classLoader
    val boolType = Boolean::class.javaPrimitiveType!!
    val intType = Int::class.javaPrimitiveType!!
    val native = runCatching {
        val config = classLoader.loadClass("miuix.popupwidget.widget.PopupWindow").getField("PopupView_Glass_Material").get(null)
        val dayNight = classLoader.loadClass("miuix.core.util.MaterialDayNightConfig")
        val created = dayNight.getMethod("create", Parcelable::class.java).invoke(null, config)
        val light = classLoader.loadClass("miuix.core.util.MiuixUIUtils").getMethod("isLightTheme", Context::class.java).invoke(null, context)
        // A null material returns false, which keeps the opaque background.
        val material = dayNight.getMethod("get", boolType).invoke(created, light) ?: return@runCatching false
        val hyper = classLoader.loadClass("miuix.core.util.HyperMaterialUtils")
        val blur = classLoader.loadClass("miuix.core.util.MiuiBlurUtils")
        fun get(target: Any, name: String): Any? = target.javaClass.getMethod(name).invoke(target)
        fun allowed(flag: Int): Boolean = hyper.getMethod("hasMaterialPermission", View::class.java, String::class.java, intType)
            .invoke(null, this, context.packageName, flag) == true
        fun setBlur(name: String, value: Int): Any? = blur.getMethod(name, View::class.java, intType).invoke(null, this, value)
        val glassConfig = get(material, "getGlassConfig")
        val glass = glassConfig != null && hyper.getMethod("isSupportGlass").invoke(null) == true
            && hyper.getMethod("isEnableBionics", Context::class.java).invoke(null, context) == true
            && allowed(8)
        // Neither path is permitted, so the method stops before touching the view.
        if (!glass && !allowed(2)) return@runCatching false
        blur.getMethod("setPassWindowBlurEnabled", View::class.java, boolType).invoke(null, this, false)
        // If glass setup returns anything other than true, control falls through to the blur
        // attempt.
        if (glass && glassConfig != null
            && hyper.getMethod("tryApplyContainerWithGlass", View::class.java, glassConfig.javaClass).invoke(null, this, glassConfig) == true) {
            L.i("SheetMaterial", "native dropdown glass applied")
            return@runCatching true
        }
        if (!allowed(2)) return@runCatching false
        val cfg = get(material, "getBlurConfig") ?: return@runCatching false
        val radius = cfg.javaClass.getField("blurRadius").getInt(cfg)
        if (radius <= 0) return@runCatching false
        // The radius is scaled by density, e.g. 30 at density 3 gives 90; each blur setter must
        // return true or the result is false.
        if (setBlur("setBackgroundOnlyBlur", (radius * resources.displayMetrics.density).roundToInt()) != true) return@runCatching false
        if (setBlur("setViewBlurMode", 1) != true) return@runCatching false
        get(material, "getColorBlendConfig")?.let {
            blur.getMethod("setBackgroundBlendConfig", View::class.java, IntArray::class.java, IntArray::class.java)
                .invoke(null, this, it.javaClass.getField("blendColors").get(it), it.javaClass.getField("blendModes").get(it))
        }
        get(material, "getBloomStrokeConfig")?.let {
            classLoader.loadClass("miuix.core.util.HyperBloomStrokeUtils").getMethod("setBloomStrokeConfig", View::class.java, it.javaClass)
                .invoke(null, this, it)
        }
        get(material, "getShadowConfig")?.let {
            classLoader.loadClass("miuix.core.util.MiShadowUtils").getMethod("setShadowConfig", View::class.java, it.javaClass)
                .invoke(null, this, it)
        }
        L.i("SheetMaterial", "native dropdown blur applied")
        true
    }.onFailure { L.w("SheetMaterial", "native dropdown unavailable: ${it.cause ?: it}") }.getOrDefault(false)
    if (native) (background as? GradientDrawable)?.alpha = 0 else L.i("SheetMaterial", "opaque fallback")
}
