package com.prirafen.enhance.ocr

// Wires the built-in engines into [OcrEngines].
// Idempotent and safe to call from any thread.
object OcrRegistry {
    @Volatile private var done = false

    fun install() {
        // Unlocked fast path; the second check under the lock stops two first callers from both
        // registering.
        if (done) return
        synchronized(this) {
            if (done) return
            OcrEngines.register(PPOcrEngine)
            done = true
        }
    }
}
