/*
 * Shows a single file shared into the app and lets the user forward it through the system share
 * sheet. onCreate first checks the incoming intent; if the check fails, it shows a toast and
 * finishes without building any UI. When the file is usable, its contents are read on the IO
 * dispatcher into a MediaCapture held in Compose state. The UI moves from a spinner to either an
 * error line or the file's name, a preview and a forward button.
 */
package com.prirafen.enhance.ui

import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.os.Process
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import com.prirafen.enhance.popup.MediaCapture
import com.prirafen.enhance.popup.MediaPreview
import com.prirafen.enhance.popup.MediaSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton

/**
 * 仅当来源应用以 SEND 给出可读的 content:// 原文件时显示，否则提示后直接关闭。
 */
class MediaShareActivity: ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the launch intent so the MIME type later passed to MediaSource.read comes from the
        // same intent that was validated.
        val incoming = intent
        // 读取 EXTRA_STREAM 或 ClipData 时可能抛异常，失败时按没有文件处理。
        val stream = runCatching {
            // EXTRA_STREAM takes precedence, and ClipData is used only when it has exactly one
            // item, so a multi-item clip gives null and is rejected below.
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                ?: intent.clipData?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.uri
        }.getOrNull()
        if(intent.action != Intent.ACTION_SEND || stream == null || stream.scheme != ContentResolver.SCHEME_CONTENT || checkUriPermission(stream, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "来源应用没有提供可读取的原文件", Toast.LENGTH_SHORT).show()
            finish()
            // Returning here keeps setContent from running on a finishing activity.
            return
        }
        setContent {
            var media by remember { mutableStateOf<MediaCapture?>(null) }
            // While loading is true the spinner shows; once it is false, a null media means the
            // read failed.
            var loading by remember { mutableStateOf(true) }
            // Keyed on stream, which never changes within this activity, so the read runs once.
            LaunchedEffect(stream) {
                media = withContext(Dispatchers.IO) {
                    MediaSource.read(this@MediaShareActivity, stream, incoming.type)
                }
                loading = false
            }
            PortalTheme {
                Column(Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
                    // Copying the delegated state into a local val lets the when branches
                    // smart-cast it to non-null.
                    val captured = media
                    when {
                        loading -> CircularProgressIndicator()
                        captured == null -> Text("无法读取原文件")
                        else -> {
                            Text(captured.name, overflow = TextOverflow.Ellipsis, maxLines = 2)
                            // Only video or animated media get a preview, and weight(1f) gives it
                            // the space left in the column.
                            if(captured.video || captured.animated) MediaPreview(captured, Modifier.weight(1f).fillMaxWidth())
                            // If chooser returns null, tapping does nothing.
                            TextButton("系统分享", onClick = {
                                MediaSource.chooser(captured)?.let { system ->
                                    system.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, arrayOf<Parcelable>(componentName))
                                    // If startActivity throws, a toast is shown and the activity
                                    // stays open.
                                    runCatching { startActivity(system) }.onFailure {
                                        Toast.makeText(this@MediaShareActivity, "无法转发原文件", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            })
                        }
                    }
                }
            }
        }
    }
}
