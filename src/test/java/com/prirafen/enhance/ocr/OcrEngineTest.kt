/*
 * Tests of how OcrEngines picks the active engine and how PPOcrEngine holds back its native load.
 * A private Engine type with fixed availability shows that the preferred engine wins only when it
 * is available. An unavailable, unknown or null choice falls back to PPOcrEngine, and a later
 * registration with the same id replaces the earlier one. The second test clears the loaded
 * library so that freezing takes effect until resume.
 */
package com.prirafen.enhance.ocr

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
// The sandbox of the OCR tests: the native library binds to one class loader per process.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrEngineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * The engine's availability is fixed by ok, and read always returns null, so only selection is
     * exercised.
     */
    private class Engine(override val id: String, val ok: Boolean) : OcrEngine {
        override val title = id
        override fun available(context: Context) = ok
        override fun read(bitmap: Bitmap, context: Context): List<String>? = null
    }

    @Test
    fun preferredEngineWinsWhenAvailableElsePpOcr() {
        OcrRegistry.install()
        OcrRegistry.install()
        // Calling install twice still lists PPOcrEngine once.
        assertEquals(1, OcrEngines.all().count { it === PPOcrEngine })
        val down = Engine("test-down", false).also(OcrEngines::register)
        val up = Engine("test-up", true).also(OcrEngines::register)
        assertSame(up, OcrEngines.active(app, "test-up"))
        listOf(down.id, "unknown", null).forEach { assertSame(PPOcrEngine, OcrEngines.active(app, it)) }
        // The same id replaces the earlier engine.
        Engine("test-up", false).also(OcrEngines::register)
        assertSame(PPOcrEngine, OcrEngines.active(app, "test-up"))
    }

    @Test
    fun nativeLoadFreezesOnlyUntilTheLibraryIsLoaded() {
        OcrRegistry.install()
        // A fresh process: the library is not loaded yet.
        PPOcrEngine.javaClass.getDeclaredField("library").apply { isAccessible = true }.set(null, null)
        assertTrue(PPOcrEngine.freezeNativeLoad())
        // While the load is frozen, no engine is returned, not even the fallback.
        assertNull(OcrEngines.active(app, null))
        PPOcrEngine.resumeNativeLoad()
        assertSame(PPOcrEngine, OcrEngines.active(app, null))
        // Once the library is loaded, freezing no longer applies and returns false.
        assertFalse(PPOcrEngine.freezeNativeLoad())
    }
}
