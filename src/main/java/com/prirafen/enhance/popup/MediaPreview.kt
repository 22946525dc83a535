/*
 * Shows a preview for a captured media item: only a content uri with an authority is accepted,
 * then videos go to a VideoView with a play/pause button and everything else goes to an animated
 * image decoded off the main thread. Each preview keeps its state in remembered Compose state that
 * platform callbacks write to. Each preview stops its platform object in AndroidView's onRelease.
 */
package com.prirafen.enhance.popup

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.net.Uri
import android.os.Build
import android.widget.ImageView
import android.widget.VideoView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton

@Composable
fun MediaPreview(media: MediaCapture, modifier: Modifier) {
    val uri = remember(media.uri) { Uri.parse(media.uri) }
    // Any other scheme, or a missing authority, shows a fallback message and never creates a
    // player or decoder.
    if (uri.scheme != "content" || uri.authority.isNullOrEmpty()) {
        Box(modifier, contentAlignment = Alignment.Center) { Text("媒体链接不可用") }
        return
    }
    // Keyed on the uri, so another item gets a fresh player and state instead of the old one's.
    key(uri) { if (media.video) VideoPreview(uri, modifier) else AnimatedPreview(uri, modifier) }
}

@Composable
private fun VideoPreview(uri: Uri, modifier: Modifier) {
    // Set by the factory so the button's click can reach the player; it stays null until the view
    // is built.
    var view by remember { mutableStateOf<VideoView?>(null) }
    var prepared by remember { mutableStateOf(false) }
    // Playback state is tracked here rather than read from the player, and the completion listener
    // resets it so the button offers play again.
    var playing by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (failed) {
                Text("无法播放视频")
            } else {
                AndroidView(modifier = Modifier.matchParentSize(), factory = { context ->
                    VideoView(context).apply {
                        setOnPreparedListener { prepared = true }
                        setOnCompletionListener { playing = false }
                        // Returning true reports the error as handled, and setting failed swaps
                        // the player for the error text and hides the button.
                        setOnErrorListener { _, _, _ -> failed = true; true }
                        setVideoURI(uri)
                        view = this
                    }
                }, onRelease = { it.stopPlayback() })
                if (!prepared) CircularProgressIndicator()
            }
        }
        // Disabled until the prepared callback fires, so start and pause never reach a player that
        // is still loading.
        if (!failed) TextButton(text = if (playing) "暂停" else "播放", enabled = prepared, onClick = {
            view?.let { if (playing) it.pause() else it.start(); playing = !playing }
        })
    }
}

@Composable
private fun AnimatedPreview(uri: Uri, modifier: Modifier) {
    // ImageDecoder and AnimatedImageDrawable exist only from API 28, so older systems get a
    // message instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        Box(modifier, contentAlignment = Alignment.Center) { Text("此系统不支持动图预览") }
        return
    }
    val resolver = LocalContext.current.contentResolver
    var drawable by remember { mutableStateOf<AnimatedImageDrawable?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Restarts when the uri or resolver changes, and loading is cleared after success and failure
    // alike, so the spinner always gives way to the image or the error text.
    LaunchedEffect(uri, resolver) {
        drawable = withContext(Dispatchers.IO) {
            try {
                // A decoded result that is not animated becomes null through the cast, the same
                // outcome as a thrown decode error.
                ImageDecoder.decodeDrawable(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
                    // Downsample so the longer edge stays around 1024 px.
                    val maximumEdge = 1024
                    val largerEdge = max(info.size.width, info.size.height)
                    // Ceiling division: an edge of 1024 gives 1 (no sampling), 1025 gives 2, and
                    // 3000 gives 2 + 1 = 3, about 1000 px.
                    val sample = ((largerEdge - 1) / maximumEdge) + 1
                    if (sample > 1) decoder.setTargetSampleSize(sample)
                } as? AnimatedImageDrawable
            } catch (e: Exception) {
                null
            }
        }
        loading = false
    }
    // A local copy lets the delegated state be smart-cast to non-null inside the factory and
    // onRelease lambdas.
    val current = drawable
    Box(modifier, contentAlignment = Alignment.Center) {
        if (current != null) {
            AndroidView(modifier = Modifier.matchParentSize(), factory = { context ->
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = "动图预览"
                    setImageDrawable(current)
                    current.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                    current.start()
                }
            }, onRelease = { current.stop(); it.setImageDrawable(null) })
        } else if (loading) CircularProgressIndicator() else Text("无法播放动图")
    }
}
