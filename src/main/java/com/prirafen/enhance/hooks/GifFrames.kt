/*
 * Encodes ARGB frames as an infinitely looping GIF over one fixed 256-color palette. Each pixel is
 * rounded to a 6x6x6 cube index (0..215), or to 255 when alpha is below 128, and every frame marks
 * index 255 transparent. Indices are written uncompressed as 9-bit LZW codes, so the output is
 * simple but large.
 */
package com.prirafen.enhance.hooks

import java.io.OutputStream
import java.util.Arrays

/**
 * 最小自包含 GIF89a 编码器(静态调色板 + NETSCAPE 循环)。
 */
object GifFrames {

    /** 两帧像素是否不同。 */
    fun changed(a: IntArray, b: IntArray): Boolean = !Arrays.equals(a, b)

    fun write(out: OutputStream, width: Int, height: Int, frames: List<IntArray>, delays: List<Int>) {
        fun b(v: Int) = out.write(v)
        fun s(v: Int) { b(v and 0xFF); b((v shr 8) and 0xFF) }
        out.write("GIF89a".toByteArray(Charsets.US_ASCII))
        s(width); s(height)
        b(0xF7) // 全局调色板标志|8 位深|256 色
        b(0xFF); b(0x00)
        for (i in 0 until 256) {
            b(((i / 36).coerceAtMost(5)) * 51); b(((i / 6) % 6) * 51); b((i % 6) * 51)
        }
        // NETSCAPE2.0 循环扩展: 0 = 无限循环
        b(0x21); b(0xFF); b(0x0B); out.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII)); b(0x03); b(0x01); s(0); b(0x00)

        for (i in frames.indices) {
            // 图形控制扩展: 延迟为 1/100 秒(GIF 延迟量词),及透明索引 255(用它编码透明像素)
            b(0x21); b(0xF9); b(0x04); b(0x09); s(((delays[i] + 5) / 10).coerceIn(1, 65535)); b(0xFF); b(0x00)
            b(0x2C); s(0); s(0); s(width); s(height); b(0x00); b(0x08) // 图像描述符 + 0 局部调色板 + lzwMin=8
            val px = frames[i]
            var acc = 0; var nbits = 0; val sub = ByteArray(255); var sl = 0
            fun flush() { if (sl != 0) { b(sl); out.write(sub, 0, sl); sl = 0 } }
            fun code(c: Int) { acc = acc or (c shl nbits); nbits += 9
                while (nbits >= 8) { sub[sl++] = (acc and 0xFF).toByte(); if (sl == 255) flush(); acc = acc ushr 8; nbits -= 8 } }
            var j = 0
            // A clear code every 250 pixels resets the decoder's table before it reaches 512
            // entries, keeping every code 9 bits wide.
            while (j < px.size) { if (j % 250 == 0) code(256); val a = px[j] ushr 24; code(if (a < 128) 255 else lvl(px[j], 16) * 36 + lvl(px[j], 8) * 6 + lvl(px[j], 0)); j++ }
            code(257); if (nbits != 0) { sub[sl++] = (acc and 0xFF).toByte() }
            flush(); b(0x00)
        }
        b(0x3B)
    }

    private fun lvl(v: Int, shift: Int): Int {
        val c = (v ushr shift) and 0xFF
        // Rounds to the nearest of six levels, e.g. 128 gives 3.
        return (c + 25) / 51
    }
}
