/*
 * Drives the portal's OCR paths with bitmaps of black text drawn on white, under native graphics
 * and a fixed 480x800 mdpi screen. One test calls the portal's OCR call with the PP-OCR switch off
 * and then on, checking that the text comes back either way and that models are unpacked only when
 * on. Another feeds a long press through a real activity showing the picture and checks that OCR
 * selects the two-line block under the touch, fills the bubble and sets the card's selection. A
 * third checks that a Douyin pause-button label turns into an image pick framed around the dark
 * rectangle. After each test, the hooks are retired and the switch and rules the tests change are
 * reset.
 */
package com.prirafen.enhance.hooks

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import com.miui.contentextension.R
import com.miui.contentextension.services.TextContentExtensionService
import com.miui.contentextension.utils.ContentExtentionOcrUtils
import com.prirafen.enhance.config.Config
import com.prirafen.enhance.copydirect.RuleFormat
import com.prirafen.enhance.copydirect.installApp
import com.prirafen.enhance.copydirect.useRules
import example.Loader
import io.github.libxposed.api.XposedModule
import java.io.File
import java.time.Duration
import miui.contentcatcher.sdk.ContentResult
import miui.contentcatcher.sdk.Token
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RoboConfig(qualifiers = "w480dp-h800dp-mdpi")
class OcrFallbackHookTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var module: XposedModule
    private lateinit var service: TextContentExtensionService

    @Before
    fun load() {
        module = Loader.newModule().also { Loader.loadPackage(it, Loader.PORTAL) }
        service = Robolectric.setupService(TextContentExtensionService::class.java)
        // These service statics carry over between tests, so each test starts idle with no
        // keyboard shown.
        TextContentExtensionService.sIsTaskFinished = true
        TextContentExtensionService.sKeyboardIsShowing = false
    }

    @After
    fun unhook() {
        // The OCR and popup hooks are retired before the module's hook handles are removed.
        OcrFallbackHook.retire()
        PopupHook.retire()
        module.hookHandles.forEach { it.unhook() }
        Config.set(app, Config.PP_OCR, false)
        useRules(app, null)
    }

    // Black text on white, 40 px, one baseline per entry.
    private fun image(width: Int, height: Int, vararg text: Triple<String, Float, Float>, draw: Canvas.() -> Unit = {}) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this)
            // The white fill goes first so only the drawn text is dark.
            canvas.drawColor(Color.WHITE)
            val paint = Paint().apply { textSize = 40f; isAntiAlias = true }
            text.forEach { (s, x, y) -> canvas.drawText(s, x, y, paint) }
            // The extra drawing runs last, on top of the text.
            canvas.draw()
        }

    // The phone shows the picture in the app pkg; a long press at a point of it reaches the portal. Returns where the picture sits on the screen.
    private fun pressOn(pkg: String, screen: Bitmap, at: PointF, label: String = ""): Point {
        // The top task's app is set to pkg, matching the injector token built below.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(pkg, "$pkg.Main") }))
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        // The title feature must be requested before setContentView, and without a title bar the
        // picture sits at the window's top.
        controller.get().requestWindowFeature(Window.FEATURE_NO_TITLE)
        // MATRIX scaling draws the bitmap unscaled from the view's corner, so a picture pixel plus
        // the view origin gives its window position.
        val view = ImageView(app).apply { scaleType = ImageView.ScaleType.MATRIX; setImageBitmap(screen) }
        controller.get().setContentView(view)
        controller.start().resume().visible()
        // The origin is the view's window position. The touch is shifted by it, and callers use it
        // to map picked rectangles back to picture pixels.
        val origin = IntArray(2).also(view::getLocationInWindow).let { Point(it[0], it[1]) }
        val result = ContentResult().apply {
            setInjectorToken(Token(pkg, "$pkg.Main", 0))
            addContent("text_pick", "pick_mode", Bundle().apply {
                putString("viewContent", label)
                // Without a label it is the module's own held-finger pick, which asks for local OCR.
                putBoolean("prirafen_enh_force_local", label.isEmpty())
                putParcelableArray("touch_points", arrayOf(PointF(at.x + origin.x, at.y + origin.y)))
            })
        }
        // The result arrives the same way catcher content does.
        service.`1`().onContentReceived(result)
        return origin
    }

    private fun settle(until: () -> Boolean) {
        // A 60-second wall-clock cap ends the loop if the condition never turns true, and the
        // assertion that follows then fails.
        val deadline = System.currentTimeMillis() + 60_000
        // Each pass advances the main looper by 50 ms of fake time before checking again.
        do shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) while (!until() && System.currentTimeMillis() < deadline)
    }

    @Test
    fun portalOcrAnswersThroughThePpOcrEngineWhenSwitchedOn() {
        val picture = image(480, 120, Triple("HELLO OCR", 20f, 80f))
        // Off runs before on because once unpacked the model file stays in the cache and would
        // hide the off case.
        for (on in listOf(false, true)) {
            Config.set(app, Config.PP_OCR, on)
            assertEquals(true to "HELLO OCR", ContentExtentionOcrUtils.INSTANCE.getOcrResult(picture))
            // The module's engine unpacks its models on first use.
            assertEquals(on, File(app.cacheDir, "ppocr/v1/det.param").exists())
        }
    }

    @Test
    fun pressOnUntextedScreenTextSelectsTheLineBlockAndFillsTheBubble() {
        Config.set(app, Config.PP_OCR, true)
        // One installed browser handles https views, and one rule matching any text uses the
        // browser-search template, so the bubble gets a single entry whose click starts a search.
        installApp(app, "com.example.browser", Intent.ACTION_VIEW, "https")
        useRules(app, null, listOf(RuleFormat.Entry(name = "搜索", trigger = ".+", template = RuleFormat.BROWSER_SEARCH)))
        // The press at (80, 88) lands on the HELLO WORLD glyphs (baseline 100). SECOND LINE sits
        // 52 px lower, in the same block, while OTHER at x 340 near the top stays apart.
        val screen = image(480, 800, Triple("OTHER", 340f, 40f), Triple("HELLO WORLD", 20f, 100f), Triple("SECOND LINE", 20f, 152f))
        val origin = pressOn("com.example.notes", screen, PointF(80f, 88f))
        val group = { service.mSplashFloatView?.mMainView?.findViewById<LinearLayout>(R.id.recommend_group) }
        // The condition is checked again until the bubble's recommend group holds at least one
        // entry.
        settle { (group()?.childCount ?: 0) > 0 }
        group()!!.getChildAt(0).performClick()
        val search = shadowOf(app).nextStartedActivity
        // The search query holds both lines joined by a newline, not just the line touched.
        assertEquals("HELLO WORLD\nSECOND LINE", search.data?.getQueryParameter("q"))
        // Opening the card shows the block as the selection.
        service.showMainFloatView(true)
        assertEquals("HELLO WORLD\nSECOND LINE", TextContentExtensionService.sContent)
        // The rectangle is moved from screen back to picture coordinates.
        val picked = Rect(service.mMainFloatView!!.mPickedRect).apply { offset(-origin.x, -origin.y) }
        // The text starts at x 20, so left stays under 25. Top falls near the cap height above
        // baseline 100, and bottom reaches below baseline 152 for the second line. Right stays
        // under 330, which leaves out OTHER at x 340.
        assertTrue("$picked", picked.left < 25 && picked.top in 60..75 && picked.bottom in 152..165 && picked.right < 330)
    }

    @Test
    fun douyinPlayLabelBecomesAnImagePickFramedAroundTheTouch() {
        // The screen is a plain dark grey rectangle from (40, 200) to (440, 600), with no text.
        val screen = image(480, 800) { drawRect(40f, 200f, 440f, 600f, Paint().apply { color = Color.DKGRAY }) }
        // A non-empty label sets force_local to false, so this is the phone's own pick carrying
        // the app's pause-button label.
        val origin = pressOn("com.ss.android.ugc.aweme", screen, PointF(240f, 400f), "暂停视频， 按钮")
        // The wait lasts until the service leaves text mode, which the image pick causes.
        settle { !TextContentExtensionService.sIsTextMode }
        service.showMainFloatView(false)
        // The picked frame equals the grey rectangle shifted to screen coordinates.
        assertEquals(Rect(40, 200, 440, 600).apply { offset(origin.x, origin.y) }, service.mMainFloatView!!.mPickedRect)
    }
}
