// Stands in for the phone's OCR service result: the fields the module reads by name.
package com.xiaomi.taiyi.api.ocr

class OcrResult(@JvmField val total_text: String, @JvmField val paragraphs: Array<Paragraph>) {
    class Paragraph(@JvmField val lines: Array<Line>)

    class Line(@JvmField val line_text: String, @JvmField val location: Location)

    // The line's corners in pixels: x0, y0, x1, y1, ...
    class Location(@JvmField val poly: FloatArray)
}
