// Stands in for the miuix Compose library (not served), written from this module's callers.
package top.yukonga.miuix.kmp.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

enum class ColorSchemeMode { System }

class ThemeController(val colorSchemeMode: ColorSchemeMode)

class Colors(
    val background: Color,
    val error: Color,
    val primary: Color,
    val surfaceContainer: Color,
    val surfaceContainerHigh: Color,
    val secondaryContainer: Color,
    val tertiaryContainer: Color,
    val onTertiaryContainer: Color,
    val onSurfaceContainer: Color,
    val onSurfaceVariantSummary: Color,
    val dividerLine: Color,
)

private val lightColors = Colors(
    Color(0xFFF7F7F7), Color(0xFFE53935), Color(0xFF3482FF), Color.White, Color(0xFFEDEDED), Color(0xFFE6E6E6),
    Color(0xFFDCE9FF), Color(0xFF1B5FCC), Color(0xFF1A1A1A), Color(0xFF8A8A8A), Color(0xFFE0E0E0),
)

private val darkColors = Colors(
    Color.Black, Color(0xFFEF5350), Color(0xFF4D94FF), Color(0xFF242424), Color(0xFF303030), Color(0xFF3A3A3A),
    Color(0xFF1C3354), Color(0xFF9CC2FF), Color(0xFFEDEDED), Color(0xFF8F8F8F), Color(0xFF383838),
)

private val LocalColors = staticCompositionLocalOf { lightColors }

// Only ColorSchemeMode.System exists, so the scheme follows the system's dark setting.
@Composable
fun MiuixTheme(controller: ThemeController, content: @Composable () -> Unit) {
    // The controller argument is never read here, so the scheme depends on isSystemInDarkTheme
    // alone; the miuix library's MiuixTheme instead picks its colors from the controller's
    // colorSchemeMode.
    CompositionLocalProvider(LocalColors provides if (isSystemInDarkTheme()) darkColors else lightColors, content = content)
}

object MiuixTheme {
    val colorScheme: Colors
        @Composable @ReadOnlyComposable get() = LocalColors.current
    val isDynamicColor: Boolean = false
}
