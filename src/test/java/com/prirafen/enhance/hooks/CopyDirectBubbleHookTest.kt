/*
 * Tests the portal hook that fills the clipboard bubble with copy-direct cards. The first test
 * adds a reader rule and a browser-search rule and copies text that matches both. It checks that
 * two cards appear in order inside the group with their icon, title and abstract laid out, and
 * that tapping the first starts the rule's intent and closes the bubble. The second test shows the
 * recognize view after the clipboard view on the same bubble and checks that both groups get the
 * same width. Cards arrive through work posted to the main looper, so filled keeps idling it.
 */
package com.prirafen.enhance.hooks

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import com.miui.contentextension.R
import com.miui.contentextension.services.TextContentExtensionService
import com.miui.contentextension.text.cardview.PrirafenRecommendBaseCard
import com.miui.contentextension.text.floatview.PrirafenSplashFloatView
import com.prirafen.enhance.copydirect.RuleFormat
import com.prirafen.enhance.copydirect.installApp
import com.prirafen.enhance.copydirect.useRules
import example.Loader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CopyDirectBubbleHookTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val module = Loader.newModule().also { Loader.loadPackage(it, Loader.PORTAL) }

    @After
    fun unhook() {
        // Hooks are removed and the rule caches reset, because the custom rules merged here are
        // process-wide.
        module.hookHandles.forEach { it.unhook() }
        useRules(app, null)
    }

    // The bubble's group once the hook has put count cards in it.
    private fun filled(splash: PrirafenSplashFloatView, id: Int, count: Int = 1): LinearLayout {
        val group = splash.mMainView!!.findViewById<LinearLayout>(id)!!
        // Advances the main looper in 20 ms steps until the group has count children or 5 seconds
        // of real time pass. It returns the group even on timeout so that the asserts report the
        // real count.
        val deadline = System.currentTimeMillis() + 5000
        while (group.childCount < count && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        return group
    }

    @Test
    fun clipboardTextGetsRuleAndSearchCardsAndATapStartsTheRule() {
        installApp(app, "com.example.reader", Intent.ACTION_VIEW, "reader")
        installApp(app, "com.example.browser", Intent.ACTION_VIEW, "https")
        useRules(app, null, listOf(
            RuleFormat.Entry(name = "阅读", pkg = "com.example.reader", trigger = "ID\\d+", extract = "ID(\\d+)", template = "reader://item/\${r1}"),
            RuleFormat.Entry(name = "搜索", trigger = ".+", template = RuleFormat.BROWSER_SEARCH),
        ))
        // The clip is set before the bubble is shown, so the bubble reads the text that is already
        // on the clipboard.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "看看 ID42"))

        val splash = PrirafenSplashFloatView(app).apply { showClipboardFloatView() }
        val group = filled(splash, R.id.ner_group, 2)
        val cards = List(group.childCount) { group.getChildAt(it) as PrirafenRecommendBaseCard }
        // Card abstracts come in rule order: "打开" plus the reader rule's name, then the search
        // rule's name.
        assertEquals(listOf("打开阅读", "搜索"), cards.map { it.mRecommendAbstract.text.toString() })
        // Each card lies in the group, under the one before, with its icon, and its title above its abstract.
        assertTrue(cards.withIndex().all { (i, card) ->
            card.width > 0 && card.left >= 0 && card.right <= group.width && (i == 0 || card.top >= cards[i - 1].bottom) &&
                card.mSourceIcon.width > 0 && card.mRecommendAbstract.width > 0 && card.mRecommendAbstract.top >= card.mRecommendTitle.bottom
        })

        cards[0].performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals("reader://item/42", started.dataString)
        assertEquals("com.example.reader", started.`package`)
        assertTrue(splash.mIsFinishing)
    }

    @Test
    fun recognizedTextAfterClipboardTextOnOneBubbleWidensItsOwnGroup() {
        installApp(app, "com.example.browser", Intent.ACTION_VIEW, "https")
        useRules(app, null, listOf(RuleFormat.Entry(name = "搜索", trigger = ".+", template = RuleFormat.BROWSER_SEARCH)))
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "看看"))
        val splash = PrirafenSplashFloatView(app).apply { showClipboardFloatView() }
        val clipboard = filled(splash, R.id.ner_group)
        // These static fields are what the recognize view reads, so they must be set before
        // showRecognizeFloatView is called.
        TextContentExtensionService.sIsTextMode = true
        TextContentExtensionService.sContent = "看看"
        splash.showRecognizeFloatView()
        val recognized = filled(splash, R.id.recommend_group)
        assertEquals(1, recognized.childCount)
        // The recognize group's layout width is set equal to the clipboard group's width.
        assertEquals(clipboard.layoutParams.width, recognized.layoutParams.width)
    }
}
