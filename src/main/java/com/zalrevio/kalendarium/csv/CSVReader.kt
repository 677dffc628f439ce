package com.zalrevio.kalendarium.csv

import java.io.BufferedReader
import java.io.Closeable
import java.io.Reader

/**
 * Reads RFC 4180 CSV as CSVWriter writes it: quoted or plain fields, doubled quotes, line breaks
 * inside quotes, rows ended by LF or CRLF.
 */
class CSVReader(reader: Reader) : Closeable {
    private val reader = BufferedReader(reader)

    /** The next row, or null at the end of the input. */
    fun readNext(): Array<String>? {
        var c = reader.read()
        if (c == -1) return null
        val fields = ArrayList<String>()
        val field = StringBuilder()
        var quoted = false
        while (true) {
            if (quoted) {
                if (c == -1) break
                if (c == '"'.code) {
                    c = reader.read()
                    if (c != '"'.code) {
                        // Closing quote: c is the character after it.
                        quoted = false
                        continue
                    }
                }
                field.append(c.toChar())
            } else {
                when (c) {
                    -1, '\n'.code -> break
                    '"'.code -> quoted = true
                    ','.code -> {
                        fields.add(field.toString())
                        field.setLength(0)
                    }
                    '\r'.code -> {}
                    else -> field.append(c.toChar())
                }
            }
            c = reader.read()
        }
        fields.add(field.toString())
        return fields.toTypedArray()
    }

    fun readAll(): List<Array<String>> = generateSequence { readNext() }.toList()

    override fun close() {
        reader.close()
    }
}
