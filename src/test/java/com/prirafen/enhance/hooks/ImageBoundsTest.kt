package com.prirafen.enhance.hooks

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ImageBoundsTest {
    private val white = 0xFFFFFFFF.toInt()

    private fun image(fill: (Int, Int) -> Int) = IntArray(200 * 300) { fill(it % 200, it / 200) }

    private fun find(pixels: IntArray, x: Int, y: Int, irregular: Boolean = false) =
        ImageBounds.find(pixels, 200, 300, listOf(x to y), irregular)

    @Test
    fun framesComeFromDarkBandsFilledShapesOrEdges() {
        // A letterboxed video: black bands above and below bright, varied content.
        val video = image { x, y -> if (y < 50 || y >= 250) 0xFF000000.toInt() else 0xFF8080FF.toInt() + (x * 7 + y * 13) % 64 }
        assertEquals(ImageBounds.Frame(0, 50, 200, 250), find(video, 100, 150))
        val card = image { x, y -> if (x in 50 until 150 && y in 60 until 140) 0xFFCC2020.toInt() else white }
        assertEquals(ImageBounds.Frame(50, 60, 150, 140), find(card, 100, 100))
        // A white picture in a grey two-pixel border: the touch matches the background, so its edges decide.
        val framed = image { x, y -> if (x in 40 until 160 && y in 40 until 160 && (x < 42 || x >= 158 || y < 42 || y >= 158)) 0xFF808080.toInt() else white }
        assertEquals(ImageBounds.Frame(42, 42, 158, 158), find(framed, 100, 100))
        // A triangle fills half its box: only an irregular pick accepts it.
        val triangle = image { x, y -> if (x in 50 until 150 && y in 50 until 150 && x - 50 <= y - 50) 0xFF2040CC.toInt() else white }
        assertEquals(ImageBounds.Frame(50, 50, 150, 150), find(triangle, 60, 120, irregular = true))
    }

    @Test
    fun noFrameOnBlankImagesOrAtTheBorder() {
        assertNull(find(image { _, _ -> white }, 100, 100))
        assertNull(find(image { x, _ -> if (x < 100) 0xFF000000.toInt() else white }, 0, 100))
        assertNull(ImageBounds.find(image { _, _ -> white }, 200, 300, emptyList()))
    }
}
