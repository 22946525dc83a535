/*
 * Tests MediaShareActivity's handling of a share intent built by send. A content uri to a readable
 * file shows its name and a 系统分享 button. That button starts a chooser that carries the same stream
 * and excludes this activity. A missing stream, or a file: uri, is refused with a toast and the
 * activity finishes.
 */
package com.prirafen.enhance.ui

import android.content.Intent
import android.net.Uri
import example.MediaShareExample.Companion.send
import example.Screen
import example.SourceFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Runs in the module's own app (io.github.example.PrirafenEnhance), as the share screen does.
@RunWith(RobolectricTestRunner::class)
class MediaShareActivityTest {
    @Test
    fun readableVideoShowsPreviewAndSharesThroughChooser() {
        // SourceFiles.install() gives a content uri base, and clip.mp4 is read under it.
        val uri = Uri.withAppendedPath(SourceFiles.install(), "clip.mp4")
        val activity = Robolectric.buildActivity(MediaShareActivity::class.java, send(uri)).setup().get()
        val root = activity.window.decorView
        // The test waits for the button to show, because the checks below need the rendered texts.
        Screen.settleUntil { "系统分享" in Screen.texts(root) }
        // On failure, the message lists every text on screen.
        assertTrue(Screen.texts(root).toString(), Screen.texts(root).containsAll(listOf("clip.mp4", "系统分享")))
        assertTrue(Screen.click(root, "系统分享"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(uri, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // Only this activity is excluded, so the chooser never offers the share screen back to
        // itself.
        assertEquals(activity.componentName, chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)!!.single())
    }

    @Test
    fun missingOrNonContentStreamIsRefused() {
        // Both a null stream and a file: uri must end in the same toast and a finishing activity.
        for (stream in listOf(null, Uri.parse("file:///sdcard/clip.mp4"))) {
            val activity = Robolectric.buildActivity(MediaShareActivity::class.java, send(stream)).setup().get()
            assertEquals("来源应用没有提供可读取的原文件", ShadowToast.getTextOfLatestToast())
            assertTrue(activity.isFinishing)
        }
    }
}
