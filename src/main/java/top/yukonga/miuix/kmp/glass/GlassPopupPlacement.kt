package top.yukonga.miuix.kmp.glass

import androidx.compose.ui.geometry.Rect

/**
 * The chosen panel rect plus its top-alignment flag.
 */
class GlassPopupPlacement(val rect: Rect, val alignTop: Boolean)
