// Stands in for the miuix Compose library (not served), written from this module's callers.
package top.yukonga.miuix.kmp.icon.extended

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.icon.MiuixIcons

private fun icon(name: String, path: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(PathBuilder().apply(path).nodes, fill = SolidColor(Color.Black)).build()

// Arrow down onto a bar.
private val download = icon("Download") {
    moveTo(11f, 3f); lineTo(13f, 3f); lineTo(13f, 13f); lineTo(16.5f, 9.5f); lineTo(18f, 11f)
    lineTo(12f, 17f); lineTo(6f, 11f); lineTo(7.5f, 9.5f); lineTo(11f, 13f); close()
    moveTo(5f, 19f); lineTo(19f, 19f); lineTo(19f, 21f); lineTo(5f, 21f); close()
}

// Lid, handle and bin body.
private val delete = icon("Delete") {
    moveTo(9f, 3f); lineTo(15f, 3f); lineTo(15f, 5f); lineTo(9f, 5f); close()
    moveTo(4f, 5f); lineTo(20f, 5f); lineTo(20f, 7f); lineTo(4f, 7f); close()
    moveTo(6f, 8f); lineTo(18f, 8f); lineTo(17f, 21f); lineTo(7f, 21f); close()
}

// Arrow up from a bar.
private val uploadCloud = icon("UploadCloud") {
    moveTo(11f, 17f); lineTo(13f, 17f); lineTo(13f, 7f); lineTo(16.5f, 10.5f); lineTo(18f, 9f)
    lineTo(12f, 3f); lineTo(6f, 9f); lineTo(7.5f, 10.5f); lineTo(11f, 7f); close()
    moveTo(5f, 19f); lineTo(19f, 19f); lineTo(19f, 21f); lineTo(5f, 21f); close()
}

val MiuixIcons.Regular.Download: ImageVector get() = download
val MiuixIcons.Regular.Delete: ImageVector get() = delete
val MiuixIcons.Regular.UploadCloud: ImageVector get() = uploadCloud
