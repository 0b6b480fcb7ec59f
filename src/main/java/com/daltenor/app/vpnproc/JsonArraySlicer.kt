package com.daltenor.app.vpnproc

import R1.c_2

/**
 * Splits a JSON **array** into the raw byte ranges of its elements WITHOUT
 * decoding the elements themselves.
 *
 * The scanner only has to be true about JSON's STRUCTURE — brackets,
 * braces, and string boundaries — so it decodes no number, string, or
 * value. Any unbalanced, truncated, or trailing-garbage document is
 * rejected WHOLE (null). Partial results are never returned.
 *
 * The scan runs in time linear in the input.
 */
object JsonArraySlicer {
    /**
     * The inclusive byte range of each element of the array spanning
     * [bytes]'s whole content, or null if the document is not exactly one
     * JSON array.
     */
    fun elements(bytes: ByteArray): List<c_2>? {
        val open = skipWhitespace(bytes, 0)
        // Leading whitespace is allowed, but empty or all-whitespace input has no opening bracket
        // and is rejected.
        if (open >= bytes.size || bytes[open] != '['.code.toByte()) return null
        val out = mutableListOf<c_2>()
        var elementStart = skipWhitespace(bytes, open + 1)
        // `[]` — empty array — is the whole (and only) document.
        if (elementStart < bytes.size && bytes[elementStart] == ']'.code.toByte()) {
            // Exactly one document: `[]1` and `[]]` are rejected, never
            // read as an empty array.
            val end = skipWhitespace(bytes, elementStart + 1)
            return if (end == bytes.size) out else null
        }
        while (elementStart < bytes.size) {
            // Nesting and string state restart for each element, so a comma or bracket counts as a
            // boundary only at depth zero and outside a string.
            var depth = 0
            val openers = StringBuilder() // the bracket that opened each level, by depth
            var inString = false
            var escaped = false
            var cursor = elementStart
            var separator = -1
            while (cursor < bytes.size) {
                // Bytes of multi-byte UTF-8 sequences are negative and never match a structural
                // ASCII character, so string contents pass through untouched.
                val c = bytes[cursor].toInt().toChar()
                if (inString) {
                    when {
                        escaped -> escaped = false
                        c == '\\' -> escaped = true
                        c == '"' -> inString = false
                    }
                } else {
                    when (c) {
                        '"' -> inString = true
                        ',' -> if (depth == 0) { separator = cursor; break }
                        '[', '{' -> { openers.setLength(depth++); openers.append(c) }
                        ']' -> if (depth == 0) { separator = cursor; break } else if (openers[--depth] != '[') return null
                        '}' -> if (--depth >= 0 && openers[depth] != '{') return null
                    }
                    // A closer that would take depth below zero, or that does not match its
                    // opener, is structural damage, not an element boundary.
                    if (depth < 0) return null
                }
                cursor++
            }
            if (separator < 0 || inString) return null // EOF inside the array
            // The element's range, then its terminator. An empty element
            // (`[,`, `,]`, `,,`) is rejected as structural damage.
            var end = separator
            // Trailing whitespace is trimmed so the range ends on the last significant byte. For
            // `[ 1 , 2]` the ranges are 2..2 and 6..6.
            while (end > elementStart && bytes[end - 1].isWhitespace()) end--
            if (end <= elementStart) return null
            out += c_2(elementStart, end - 1)
            if (bytes[separator] == ']'.code.toByte()) {
                val after = skipWhitespace(bytes, separator + 1)
                return if (after == bytes.size) out else null
            }
            elementStart = skipWhitespace(bytes, separator + 1)
        }
        // Reached only when a comma is followed by end of input, as in `[1,`.
        return null
    }

    private fun skipWhitespace(bs: ByteArray, start: Int): Int {
        var i = start
        while (i < bs.size && bs[i].isWhitespace()) i++
        return i
    }

    private fun Byte.isWhitespace(): Boolean {
        val b = toInt()
        // Only the four JSON whitespace bytes count; any other control or non-ASCII byte is
        // element content.
        return b == 0x20 || b == 0x0A || b == 0x0D || b == 0x09
    }
}
