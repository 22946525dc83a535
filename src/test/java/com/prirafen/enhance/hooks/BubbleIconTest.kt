/*
 * Loads the module into the portal package and checks the source icon of the shrink card that the
 * clipboard bubble gets once text is copied. A web link shows the icon of the app handling https
 * views, and a number shows the icon of the app handling dial. Hooks are removed after each test.
 */
package com.prirafen.enhance.hooks

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import com.miui.contentextension.R
import com.miui.contentextension.clipboard.ClipboardMonitor
import com.miui.contentextension.text.cardview.PrirafenRecommendShrinkCard
import com.miui.contentextension.text.floatview.PrirafenSplashFloatView
import com.prirafen.enhance.copydirect.installApp
import example.Loader
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BubbleIconTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit creates a new instance for each test, so the module is loaded and hooked again for
     * every test and unhooked after it.
     */
    private val module = Loader.newModule().also { Loader.loadPackage(it, Loader.PORTAL) }
    /**
     * A ClipboardMonitor is added as a primary-clip listener, so setting a clip below goes through
     * the portal's own clipboard handling.
     */
    private val clipboard = app.getSystemService(ClipboardManager::class.java)!!.apply { addPrimaryClipChangedListener(ClipboardMonitor(app)) }

    @After
    fun unhook() = module.hookHandles.forEach { it.unhook() }

    // Copies the text with the clipboard bubble up: the portal names its entity and adds the card.
    private fun iconOn(text: String): Any? {
        // The bubble is shown before the clip is set, and the card for the copied text is expected
        // as the last child of ner_group.
        val group = PrirafenSplashFloatView(app).apply { showClipboardFloatView() }.mMainView!!.findViewById<LinearLayout>(R.id.ner_group)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("", text))
        return (group.getChildAt(group.childCount - 1) as PrirafenRecommendShrinkCard).mSourceIcon.drawable
    }

    @Test
    fun shrinkCardsShowTheDefaultBrowserOrTheTargetAppIcon() {
        installApp(app, "com.example.browser", Intent.ACTION_VIEW, "https")
        installApp(app, "com.example.dialer", Intent.ACTION_DIAL, "tel")
        // Each icon is a distinct drawable object, and assertSame requires the card to show that
        // very object.
        val browser = ColorDrawable(1).also { shadowOf(app.packageManager).setApplicationIcon("com.example.browser", it) }
        val dialer = ColorDrawable(2).also { shadowOf(app.packageManager).setApplicationIcon("com.example.dialer", it) }
        assertSame(browser, iconOn("http://example.com/a"))
        assertSame(dialer, iconOn("10086"))
    }
}
