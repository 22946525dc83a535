// Stands in for the miuix Compose library (not served), written from this module's callers.
package top.yukonga.miuix.kmp.material

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class GlassStyle { Regular }

object GlassDefaults {
    val style = GlassStyle.Regular
}

data class EdgeStroke(val width: Dp, val color: Color)

object GlassEdgeStrokes {
    val smallLight = EdgeStroke(0.5.dp, Color.White.copy(alpha = 0.6f))
    val smallDark = EdgeStroke(0.5.dp, Color.White.copy(alpha = 0.15f))

    fun forTheme(isDark: Boolean, light: EdgeStroke, dark: EdgeStroke): EdgeStroke = if (isDark) dark else light
}

data class GlassShadow(val elevation: Dp, val color: Color)

object GlassShadows {
    val regular = GlassShadow(16.dp, Color.Black.copy(alpha = 0.12f))
}

data class GlassMaterial(val blurRadius: Dp, val tint: Color)

object GlassMaterials {
    fun popupViewGlass(isDark: Boolean) =
        GlassMaterial(24.dp, if (isDark) Color(0xFF2C2C2C).copy(alpha = 0.7f) else Color.White.copy(alpha = 0.7f))
}

class GlassShape(cornerRadius: Dp) : Shape by RoundedCornerShape(cornerRadius)
