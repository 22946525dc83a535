// The start of the module's own app: another app shares a video with the module's share screen,
// which shows it and hands it on through the system chooser. Run by the README's start command.
package example

import android.content.Intent
import android.net.Uri
import com.prirafen.enhance.ui.MediaShareActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MediaShareExample {
    @Test
    fun start() {
        val video = Uri.withAppendedPath(SourceFiles.install(), "holiday.mp4")
        val activity = Robolectric.buildActivity(MediaShareActivity::class.java, send(video)).setup().get()
        val root = activity.window.decorView
        Screen.settleUntil { "系统分享" in Screen.texts(root) }
        println("== share screen for $video")
        Screen.texts(root).forEach { println("  $it") }
        Screen.click(root, "系统分享")
        println("== started: ${shadowOf(activity).nextStartedActivity?.action}")
        Robolectric.buildActivity(MediaShareActivity::class.java, send(Uri.parse("file:///sdcard/holiday.mp4"))).setup()
        println("== a file:// share: ${ShadowToast.getTextOfLatestToast()}")
    }

    companion object {
        fun send(stream: Uri?) = Intent(Intent.ACTION_SEND).setType("video/mp4").apply {
            stream?.let { putExtra(Intent.EXTRA_STREAM, it) }
        }
    }
}
