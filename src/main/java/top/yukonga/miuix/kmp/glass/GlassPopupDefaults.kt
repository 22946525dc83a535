/*
 * Provides fixed dp measurements for glass overlay panels, their rows, dividers and press marks,
 * plus composable theme defaults for colors, shape, stroke and material. Most theme choices test
 * whether the background's luminance is below 0.5 and treat that as a dark theme. visuals()
 * gathers six tokens into one GlassPopupVisuals, taking its stroke, material and container color
 * from the other functions here. The @Composable functions read MiuixTheme, so they can only be
 * called during composition.
 */
package top.yukonga.miuix.kmp.glass

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.material.EdgeStroke
import top.yukonga.miuix.kmp.material.GlassDefaults
import top.yukonga.miuix.kmp.material.GlassEdgeStrokes
import top.yukonga.miuix.kmp.material.GlassMaterial
import top.yukonga.miuix.kmp.material.GlassMaterials
import top.yukonga.miuix.kmp.material.GlassShadow
import top.yukonga.miuix.kmp.material.GlassShadows
import top.yukonga.miuix.kmp.material.GlassShape
import top.yukonga.miuix.kmp.material.GlassStyle
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Defaults of a glass overlay panel (popup / dropdown / menu): sizing, colors, shape, stroke, shadow
 * and material.
 */
object GlassPopupDefaults {
    // ------ sizing ------

    val MinWidth: Dp = 200.dp
    val MaxWidth: Dp = 288.dp
    val MaxHeight: Dp = 416.dp
    val SafeMargin: Dp = 12.dp
    val ContentPaddingVertical: Dp = 8.dp
    val CornerRadius: Dp = 24.dp
    val DropdownCornerRadius: Dp = 24.dp

    // ------ item ------

    val ItemMinHeight: Dp = 44.dp
    val ItemPaddingHorizontal: Dp = 20.dp
    val ItemPaddingVertical: Dp = 10.dp
    val ItemIconSize: Dp = 24.dp
    val ItemIconGap: Dp = 8.dp

    // ------ divider ------

    val DividerPaddingHorizontal: Dp = 20.dp
    /**
     * Twice this padding plus DividerThickness comes to 7.75 + 7.75 + 0.5 = 16dp.
     */
    val DividerPaddingVertical: Dp = 7.75.dp
    val DividerThickness: Dp = 0.5.dp

    // ------ affordance ------

    val ItemTickSize: Dp = 24.dp
    val ItemArrowSize: Dp = 16.dp
    val ItemPressInset: Dp = 7.dp
    val ItemPressRadius: Dp = 15.dp

    /**
     * A dark background (for example luminance 0.05) gets a 10% white press overlay, and a light
     * one gets a 10% black overlay.
     */
    @Composable
    fun itemPressedColor(): Color =
        if (MiuixTheme.colorScheme.background.luminance() < 0.5f) {
            Color.White.copy(alpha = 0.1f)
        } else {
            Color.Black.copy(alpha = 0.1f)
        }

    /** Full-screen dim / scrim behind an overlay panel. */
    @Composable
    fun maskColor(): Color =
        if (MiuixTheme.colorScheme.background.luminance() < 0.5f) {
            // This is the opposite choice from itemPressedColor: dark themes are dimmed with 40%
            // black and light themes are washed with 40% white.
            Color.Black.copy(alpha = 0.4f)
        } else {
            Color.White.copy(alpha = 0.4f)
        }

    // ------ root ------

    /** Token bundle for a glass overlay panel. */
    @Composable
    fun visuals(
        style: GlassStyle = GlassDefaults.style,
        alpha: Float = 1f,
        stroke: EdgeStroke = stroke(),
        shadow: GlassShadow = GlassShadows.regular,
        material: GlassMaterial = material(),
        containerColor: Color = containerColor(),
    ): GlassPopupVisuals = remember(style, alpha, stroke, shadow, material, containerColor) {
        // The bundle is rebuilt only when one of the six keys changes, so callers keep the same
        // instance across recompositions.
        GlassPopupVisuals(style, alpha, stroke, shadow, material, containerColor)
    }

    /**
     * Remembered per radius, so passing DropdownCornerRadius or a custom value gives a GlassShape
     * that stays stable across recompositions.
     */
    @Composable
    fun shape(cornerRadius: Dp = CornerRadius): GlassShape =
        remember(cornerRadius) { GlassShape(cornerRadius) }

    @Composable
    fun material(): GlassMaterial = dynamicGlassMaterial(
        GlassMaterials.popupViewGlass(MiuixTheme.colorScheme.background.luminance() < 0.5f),
        MiuixTheme.colorScheme.surfaceContainer,
        0.72f,
    )

    @Composable
    fun stroke(): EdgeStroke = GlassEdgeStrokes.forTheme(
        MiuixTheme.colorScheme.background.luminance() < 0.5f,
        GlassEdgeStrokes.smallLight,
        GlassEdgeStrokes.smallDark,
    )

    /**
     * With dynamic color on, the scheme's surfaceContainer is used as is; otherwise the same
     * luminance test picks a fixed dark gray or white.
     */
    @Composable
    fun containerColor(): Color = if (MiuixTheme.isDynamicColor) {
        MiuixTheme.colorScheme.surfaceContainer
    } else {
        if (MiuixTheme.colorScheme.background.luminance() < 0.5f) Color(0xFF2C2C2C) else Color.White
    }
}
