package top.yukonga.miuix.kmp.glass

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import top.yukonga.miuix.kmp.material.EdgeStroke
import top.yukonga.miuix.kmp.material.GlassMaterial
import top.yukonga.miuix.kmp.material.GlassShadow
import top.yukonga.miuix.kmp.material.GlassStyle

/**
 * The token bundle [GlassPopupDefaults.visuals] hands out for one glass overlay panel.
 */
data class GlassPopupVisuals(
    val style: GlassStyle,
    val alpha: Float,
    val stroke: EdgeStroke,
    val shadow: GlassShadow,
    val material: GlassMaterial,
    val containerColor: Color,
)

/**
 * [material] with its tint taken from [containerColor] at [alpha], so the glass follows the theme.
 */
@Composable
fun dynamicGlassMaterial(material: GlassMaterial, containerColor: Color, alpha: Float): GlassMaterial =
    remember(material, containerColor, alpha) { material.copy(tint = containerColor.copy(alpha = alpha)) }
