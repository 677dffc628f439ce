package com.zalrevio.kalendarium.csv

import java.io.Closeable
import java.io.Writer

/**
 * Writes RFC 4180 CSV: every field quoted, quotes doubled, rows ended by CRLF. A null field is
 * written as an empty one.
 */
class CSVWriter(private val writer: Writer) : Closeable {

    fun writeNext(nextLine: Array<out String?>) {
        writer.write(nextLine.joinToString(",") { "\"" + (it ?: "").replace("\"", "\"\"") + "\"" })
        writer.write("\r\n")
    }

    override fun close() {
        writer.flush()
        writer.close()
    }
}
