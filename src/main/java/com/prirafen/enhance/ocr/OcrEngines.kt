package com.prirafen.enhance.ocr

import android.content.Context

// Registry of OCR backends + resolution of the active one. Entries self-register
// in [OcrRegistry.install] so this object has no dependency on the concrete
// engine classes.
object OcrEngines {

    const val SYSTEM_ID = "system"

    /**
     * LinkedHashMap keeps registration order, so all() lists engines in the order they were
     * registered.
     */
    private val engines = LinkedHashMap<String, OcrEngine>()

    fun register(engine: OcrEngine) {
        engines[engine.id] = engine
    }

    fun all(): List<OcrEngine> = engines.values.toList()

    fun find(id: String?): OcrEngine? = id?.let(engines::get)

    fun system(): OcrEngine? = engines[SYSTEM_ID]

    // The engine to actually use: the preferred one if available, otherwise the
    // built-in PP-OCRv5 engine if available, otherwise null.
    fun active(context: Context, preferredId: String?): OcrEngine? {
        // A null, unknown or unavailable preferred id falls through to the built-in fallback.
        find(preferredId)?.takeIf { it.available(context) }?.let { return it }
        // The fallback is looked up by the literal "ppocrv5" id; system() is not consulted here.
        return find("ppocrv5")?.takeIf { it.available(context) }
    }
}
