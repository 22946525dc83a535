/*
 * Tests for the 分享 buttons the module adds to the portal's recognition cards. The text card sends
 * the selected words through a chooser, and the image card saves its bitmap through the content
 * resolver. Each close is also seen on EventBus. The test registers itself on the default bus and
 * appends every PrirafenServiceCancelEvent's quitType to closed. After each test it unregisters
 * and undoes all hooks. The last test checks that a closed image card can still be garbage
 * collected.
 */
package com.prirafen.enhance.hooks

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.miui.contentextension.services.TextContentExtensionService
import com.miui.contentextension.text.PrirafenServiceCancelEvent
import com.miui.contentextension.text.cardview.PrirafenRecognitionExpandedImageCard
import com.miui.contentextension.text.cardview.PrirafenRecognitionExpandedTextCard
import example.Loader
import io.github.libxposed.api.XposedModule
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareHookTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Asserts compare the whole list, so one extra cancel event would fail the test.
     */
    private val closed = mutableListOf<String>()
    private lateinit var module: XposedModule

    @Before
    fun load() {
        // The module's code in a loader of its own, as on the phone: the portal's classes are not visible from it.
        module = Loader.newModule(update = true).also { Loader.loadPackage(it, Loader.PORTAL) }
        // The default bus lives for the whole process, so the test registers here and unregisters
        // in unhook.
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onCancel(event: PrirafenServiceCancelEvent) {
        closed += event.quitType
    }

    @After
    fun unhook() {
        EventBus.getDefault().unregister(this)
        module.hookHandles.forEach { it.unhook() }
    }

    /**
     * single() throws unless exactly one visible child of the row reads 分享.
     */
    private fun share(row: ViewGroup) = List(row.childCount) { row.getChildAt(it) }
        .single { it.visibility == View.VISIBLE && (it as TextView).text == "分享" }.performClick()

    @Test
    fun textShareSendsTheSelectedWordsAndClosesThePanel() {
        // The portal's text panel, open over a pick.
        val service = Robolectric.setupService(TextContentExtensionService::class.java)
        // Text mode must be set before the float view is shown so that it carries the text card.
        TextContentExtensionService.sIsTextMode = true
        service.showMainFloatView(true)
        val card = service.mMainFloatView!!.mTextCard
        card.mSegmentAdapter.selectedWords = "你好 世界"
        card.onSearchChanged(true)
        share(card.mTranslate.parent as ViewGroup)

        // The chooser is started from the application context, so it is read from the
        // application's shadow.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        assertEquals("你好 世界", send.getStringExtra(Intent.EXTRA_TEXT))
        // Sharing ends the panel in three ways: one "share" cancel event, a cleared float view and
        // the card detached from the window.
        assertEquals(listOf("share"), closed)
        assertNull(service.mMainFloatView)
        assertFalse(card.isAttachedToWindow)
    }

    @Test
    fun imageShareSavesTheImageThroughThePortal() {
        // refresh() reads this static bitmap, and its width of 4 must show up in the saved row's
        // values.
        TextContentExtensionService.bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
        val card = PrirafenRecognitionExpandedImageCard(app).apply { refresh() }
        share(card.mRecognizeObject.parent as ViewGroup)

        val saved = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals(4, saved.contentValues.getAsInteger(MediaStore.Images.Media.WIDTH))
        assertEquals(listOf("save_image"), closed)
    }

    /**
     * The card is built inside its own function so that only the weak reference reaches the test
     * body.
     */
    private fun closedCard() = WeakReference(PrirafenRecognitionExpandedImageCard(app).apply { refresh() })

    @Test
    fun aClosedPanelIsNotKeptByItsShareButton() {
        val card = closedCard()
        // This allows at most 20 rounds of collection 50 ms apart, about one second, before the
        // card must be gone.
        repeat(20) { if (card.get() != null) { System.gc(); Thread.sleep(50) } }
        assertNull(card.get())
    }
}
