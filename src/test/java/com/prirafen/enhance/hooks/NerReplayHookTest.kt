/*
 * Checks that an entity found in text copied while no clipboard bubble is up is handed to the
 * clipboard bubble once it shows. It also checks that text without an entity, or a long-press
 * bubble shown and hidden in between, leaves nothing for the bubble to replay. Each test builds
 * fresh float views on a clipboard watched by a new portal monitor.
 */
package com.prirafen.enhance.hooks

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import androidx.test.core.app.ApplicationProvider
import com.miui.contentextension.clipboard.ClipboardMonitor
import com.miui.contentextension.text.floatview.PrirafenSplashFloatView
import example.Loader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NerReplayHookTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The module loads in the initializer, so each test instance gets its own hooks, and After
     * removes them.
     */
    private val module = Loader.newModule().also { Loader.loadPackage(it, Loader.PORTAL) }

    @After
    fun unhook() = module.hookHandles.forEach { it.unhook() }

    // The portal's clipboard watcher, with no clipboard bubble up.
    private fun watchedClipboard(): ClipboardManager {
        // Clearing the static listener keeps a bubble left from an earlier test from taking the
        // result.
        ClipboardMonitor.mNerListener = null
        return app.getSystemService(ClipboardManager::class.java)!!.apply { addPrimaryClipChangedListener(ClipboardMonitor(app)) }
    }

    @Test
    fun entityTypedBeforeTheClipboardBubbleShowsReachesItWhenItShows() {
        // No clipboard bubble is up when the copied text is typed.
        val clipboard = watchedClipboard()
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://example.com/a"))
        val splash = PrirafenSplashFloatView(app).apply { showClipboardFloatView() }
        // The bubble shown after the copy takes the entity type recorded from that copy, asserted
        // here as 2.
        assertEquals(2, splash.mNerType)
    }

    @Test
    fun textWithoutEntityOrAClosedBubbleLeavesNothingToReplay() {
        val clipboard = watchedClipboard()
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://example.com/a"))
        // A second copy with no entity replaces the pending URL result, so the bubble shown next
        // is not ready.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "今天下午开会"))
        val splash = PrirafenSplashFloatView(app).apply { showClipboardFloatView() }
        assertFalse(splash.mIsNerReady)
        // The bubble is hidden so the next case starts with none up.
        splash.hideSplashFloatView(false)
        // A URL copied while no bubble is up, then a long-press bubble that comes and goes.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://example.com/b"))
        // A recognize bubble that shows and hides in between consumes the pending result, so a
        // later clipboard bubble finds nothing.
        PrirafenSplashFloatView(app).apply { showRecognizeFloatView() }.hideSplashFloatView(false)
        assertFalse(PrirafenSplashFloatView(app).apply { showClipboardFloatView() }.mIsNerReady)
    }
}
