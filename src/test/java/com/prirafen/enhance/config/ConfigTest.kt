/*
 * Checks that Config keeps its values as strings in Settings.Global and reads them back as
 * booleans, and that a double-press interval outside the accepted values is replaced by the
 * default, 200.
 */
package com.prirafen.enhance.config

import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun setWritesGlobalAndGetReadsItBack() {
        Config.set(ctx, Config.CTA_BYPASS, true)
        assertEquals("true", Settings.Global.getString(ctx.contentResolver, Config.CTA_BYPASS))
        assertTrue(Config.get(ctx, Config.CTA_BYPASS))
    }

    @Test
    fun offListIntervalIsRewrittenToDefault() {
        // Reading a stored "250" returns 200 and also writes "200" back, so the next read of the
        // raw setting sees the default.
        Config.putGlobalString(ctx, Config.DOUBLE_PRESS_INTERVAL, "250")
        assertEquals(200, Config.doublePressInterval(ctx))
        assertEquals("200", Config.globalString(ctx, Config.DOUBLE_PRESS_INTERVAL))
        // With a null context and an unknown key, get still returns false instead of throwing.
        assertFalse(Config.get(null, "prirafen_enh_unknown"))
    }
}
