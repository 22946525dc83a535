package top.yukonga.miuix.kmp.glass

import androidx.compose.ui.unit.Dp

/**
 * How a panel is sized: [minWidth]/[maxWidth]/[maxHeight] bound the panel, and [safeMargin] is the
 * window-edge inset kept clear around the panel.
 */
data class GlassPopupSizing(
    val minWidth: Dp = GlassPopupDefaults.MinWidth,
    val maxWidth: Dp = GlassPopupDefaults.MaxWidth,
    val maxHeight: Dp = GlassPopupDefaults.MaxHeight,
    val safeMargin: Dp = GlassPopupDefaults.SafeMargin,
)
