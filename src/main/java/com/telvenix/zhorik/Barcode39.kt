/*
 * Draws Code 39 barcodes as bitmaps. Input is uppercased first, so lowercase letters count as
 * supported. canEncode accepts only a non-blank string made entirely of mapped characters. bitmap
 * drops unmapped characters instead, wraps the rest in '*' start/stop symbols and turns each
 * pattern into alternating bar and space modules of 1 or 3 units. It puts a 1-unit gap between
 * symbols and a 12-unit quiet zone on each side, then stretches all units across the width w.
 */
package com.telvenix.zhorik

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/** Штрихкод Code 39. */
object Barcode39 {

    // шаблон символа: 9 элементов, 1 = широкий, 0 = узкий
    private val MAP = mapOf(
        '0' to "000110100", '1' to "100100001", '2' to "001100001", '3' to "101100000",
        '4' to "000110001", '5' to "100110000", '6' to "001110000", '7' to "000100101",
        '8' to "100100100", '9' to "001100100", 'A' to "100001001", 'B' to "001001001",
        'C' to "101001000", 'D' to "000011001", 'E' to "100011000", 'F' to "001011000",
        'G' to "000001101", 'H' to "100001100", 'I' to "001001100", 'J' to "000011100",
        'K' to "100000011", 'L' to "001000011", 'M' to "101000010", 'N' to "000010011",
        'O' to "100010010", 'P' to "001010010", 'Q' to "000000111", 'R' to "100000110",
        'S' to "001000110", 'T' to "000010110", 'U' to "110000001", 'V' to "011000001",
        'W' to "111000000", 'X' to "010010001", 'Y' to "110010000", 'Z' to "011010000",
        '-' to "010000101", '.' to "110000100", ' ' to "011000100", '$' to "010101000",
        '/' to "010100010", '+' to "010001010", '%' to "000101010", '*' to "010010100",
    )

    /** Умеет ли наш Code 39 это закодировать. */
    fun canEncode(raw: String): Boolean {
        val s = raw.uppercase()
        // A string of spaces is rejected even though space is in the map, because isNotBlank fails
        // first.
        return s.isNotBlank() && s.all { MAP.containsKey(it) }
    }

    /** Битмап штрихкода, либо null если данные не влезают в алфавит Code 39. */
    fun bitmap(raw: String, w: Int, h: Int): Bitmap? {
        // Unknown characters are removed silently, so "ab#1" is drawn as "AB1". The result is null
        // only if nothing encodable is left.
        val s = raw.uppercase().filter { MAP.containsKey(it) }
        if (s.isEmpty()) return null
        val chars = ("*$s*").toList()

        data class Mod(val bar: Boolean, val units: Int) // units: 1 узкий, 3 широкий

        val mods = mutableListOf<Mod>()
        chars.forEachIndexed { i, c ->
            val pat = MAP[c] ?: return@forEachIndexed
            for (j in pat.indices) {
                // Even positions are bars and odd positions are spaces, so each 9-element symbol
                // starts and ends with a bar.
                mods += Mod(j % 2 == 0, if (pat[j] == '1') 3 else 1)
            }
            // The gap goes after every symbol but the last, so the stop symbol touches the quiet
            // zone.
            if (i < chars.size - 1) mods += Mod(false, 1) // межсимвольный пробел
        }
        val quiet = 12
        // Each pattern has three wide elements, so a symbol is 15 units wide. For "A", *A* gives
        // 45 + 2 gaps + 24 quiet = 71 units.
        val totalUnits = mods.sumOf { it.units } + quiet * 2
        if (totalUnits <= 0) return null

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        val p = Paint(Paint.ANTI_ALIAS_FLAG.inv()).apply { color = Color.BLACK }

        // The unit is fractional, so bar edges may fall between pixels. A 284 px width gives
        // exactly 4 px per unit for "A".
        val unit = w.toFloat() / totalUnits
        var x = quiet * unit
        for (m in mods) {
            val seg = unit * m.units
            if (m.bar) c.drawRect(x, 0f, x + seg, h.toFloat(), p)
            x += seg
        }
        return bmp
    }
}
