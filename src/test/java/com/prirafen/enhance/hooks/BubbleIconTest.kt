package com.prirafen.enhance.hooks

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import androidx.test.core.app.ApplicationProvider
import com.miui.contentextension.data.recognition.Entity
import com.miui.contentextension.text.cardview.PrirafenRecommendShrinkCard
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
    private val module = Loader.newModule().also { Loader.loadPackage(it, Loader.PORTAL) }

    @After
    fun unhook() = module.hookHandles.forEach { it.unhook() }

    private fun iconOn(type: String, text: String): Any? {
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", text))
        return PrirafenRecommendShrinkCard(app).apply { bindNerInfo(Entity(text, type, 0, text.length)) }.mSourceIcon.drawable
    }

    @Test
    fun shrinkCardsShowTheDefaultBrowserOrTheTargetAppIcon() {
        installApp(app, "com.example.browser", Intent.ACTION_VIEW, "https")
        installApp(app, "com.example.dialer", Intent.ACTION_DIAL, "tel")
        val browser = ColorDrawable(1).also { shadowOf(app.packageManager).setApplicationIcon("com.example.browser", it) }
        val dialer = ColorDrawable(2).also { shadowOf(app.packageManager).setApplicationIcon("com.example.dialer", it) }
        assertSame(browser, iconOn("URL", "http://example.com/a"))
        assertSame(dialer, iconOn("TEL", "10086"))
    }
}
