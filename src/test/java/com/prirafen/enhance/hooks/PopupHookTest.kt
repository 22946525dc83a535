/*
 * Tests the selector sheet the module opens over the portal's card. In text mode, the sheet splits
 * text into chips, selects by tap and drag, and copies the selection, opening only once per card.
 * In image mode, it passes the picked picture to the scanner for QR. The tests also check that a
 * media-captured broadcast appears in the open sheet and can be shared, and that an open sheet
 * blocks reloading until retired. Each test advances the main looper in short frames so posted UI
 * work runs before the shared SheetBus model is read.
 */
package com.prirafen.enhance.hooks

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.miui.contentextension.services.TextContentExtensionService
import com.prirafen.enhance.popup.SheetBus
import com.prirafen.enhance.popup.SheetModel
import com.xiaomi.scanner.ScreenScannerActivity
import example.Loader
import io.github.libxposed.api.XposedModule
import java.time.Duration
import miui.contentcatcher.sdk.ContentResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PopupHookTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var module: XposedModule
    private lateinit var service: TextContentExtensionService

    @Before
    fun load() {
        module = Loader.newModule().also { Loader.loadPackage(it, Loader.PORTAL) }
        service = Robolectric.setupService(TextContentExtensionService::class.java)
    }

    @After
    fun unhook() {
        // The popup is retired and the media receiver unregistered before the module's hooks are
        // removed, so no sheet or receiver outlives the test.
        PopupHook.retire()
        MediaCaptureHook.unregister()
        module.hookHandles.forEach { it.unhook() }
    }

    /**
     * Five 20 ms steps let work posted on the main looper, including work that posts more, run
     * before assertions.
     */
    private fun frames() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    // The phone's text pick, then the selector window with its card expanded.
    private fun pick(text: String): SheetModel {
        // These statics stand for a text pick that has already arrived. Showing is set to false so
        // expanding counts as a new card.
        TextContentExtensionService.sIsTextMode = true
        TextContentExtensionService.sContent = text
        TextContentExtensionService.sIsMainFloatViewShowing = false
        service.showMainFloatView(true)
        frames()
        return SheetBus.model
    }

    @Test
    fun textSheetSelectsWordsByTapAndDrag() {
        // In the split, each Chinese character is one chip, the URL stays whole with its query,
        // and Latin words split on spaces.
        val model = pick("打开 https://a.example/x?y=1 看 hello world")
        assertSame(service.mMainFloatView, PopupHook.sheetFor)
        assertTrue(PopupHook.popup!!.isVisible())
        assertEquals(listOf("打", "开", "https://a.example/x?y=1", "看", "hello", "world"), model.words.toList())
        // Once per card: the same card expanding again keeps the open sheet.
        service.showMainFloatView(true)
        frames()
        assertSame(model, SheetBus.model)

        // Chip 2 is the URL, and the drag covers chips 4 to 5, hello and world.
        model.toggle(2) // a tap on the URL chip
        model.startDragSelect(4); model.dragSelectTo(5); model.finishDragSelect() // a drag over "hello world"
        SheetBus.onUiAction("copy")
        frames()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // Selected chips are joined with spaces in index order, and copying closes the popup.
        assertEquals("https://a.example/x?y=1 hello world", clip)
        assertNull(PopupHook.popup)
    }

    @Test
    fun imageSheetHandsThePictureToTheScanner() {
        // A long press on a picture: the catcher hands the portal the picture's view, then a tap on the bubble opens the selector.
        val picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        // The content is an image pick carrying a 40x30 view bitmap.
        service.`1`().onContentReceived(ContentResult().apply {
            addContent("image_pick", "image_pick_mode", Bundle().apply { putParcelable("viewBitmap", picture) })
        })
        service.mSplashFloatView!!.mMainView!!.performClick()
        frames()
        val model = SheetBus.model
        assertTrue(model.imageMode)
        assertEquals(listOf(40, 30), listOf(model.bitmap!!.width, model.bitmap!!.height))
        // The qr action starts an activity in the scanner package. Building that activity from the
        // same intent shows it gets the QR type and the full 40x30 picture.
        SheetBus.onUiAction("qr")
        val scan = shadowOf(app).nextStartedActivity
        assertEquals("com.xiaomi.scanner", scan.`package`)
        val scanner = Robolectric.buildActivity(ScreenScannerActivity::class.java, scan).create().get()
        assertEquals(ImageScanAction.QR, scanner.type)
        assertEquals(listOf(40, 30), listOf(scanner.image!!.width, scanner.image!!.height))
    }

    @Test
    fun announcedMediaShowsInTheSheetAndShares() {
        val model = pick("你好")
        val uri = "content://media.example/clip.mp4"
        // The broadcast describes a video by uri, mime type and file name. The open sheet's model
        // picks up its name.
        app.sendBroadcast(Intent("com.prirafen.enhance.MEDIA_CAPTURED").putExtra("uri", uri)
            .putExtra("mime", "video/mp4").putExtra("fileName", "clip.mp4").putExtra("isVideo", true))
        frames()
        assertEquals("clip.mp4", model.media?.name)
        SheetBus.onUiAction("media")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The media action opens a chooser whose wrapped intent carries the uri as EXTRA_STREAM.
        assertEquals(Uri.parse(uri), chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun openSheetBlocksReloadUntilRetired() {
        pick("你好")
        // While a sheet is open, a reload check against the host loader returns a reason.
        assertNotNull(PopupHook.reloadBlockReason(Loader.hostLoader))
        val root = PopupHook.popup!!.root
        // Retiring clears the reason, detaches the popup's root from its window and forgets the
        // card it was for.
        PopupHook.retire()
        assertNull(PopupHook.reloadBlockReason(Loader.hostLoader))
        assertFalse(root.isAttachedToWindow)
        assertNull(PopupHook.sheetFor)
    }
}
