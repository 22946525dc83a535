package top.yukonga.miuix.kmp.glass

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp

/**
 * An absolute-rect frame for one panel, with its corner radius.
 */
data class GlassPopupFrame(val rect: Rect, val cornerRadius: Dp)
