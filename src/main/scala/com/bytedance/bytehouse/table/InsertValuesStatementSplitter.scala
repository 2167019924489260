/*
 * Splits an INSERT statement at the bracket that opens its values into the part before it and the
 * values part from it on. A single regex recognises the bracket either after VALUES or after
 * FORMAT VALUES SETTINGS with its settings list; a statement matching neither is rejected.
 */
package com.bytedance.bytehouse.table

import java.util.regex.Pattern

object InsertValuesStatementSplitter {

    final case class DividedInsertValuesStatement(query: String, values: String)

    def divideInsertValuesStatement(stmt: String): DividedInsertValuesStatement = {
        val matcher = regexMatchValuesBracket.matcher(stmt)
        if (matcher.find()) {
            // end() is just past the "(", so minus one keeps the bracket in values: "INSERT INTO t
            // VALUES (1,2)" yields "INSERT INTO t VALUES" and "(1,2)".
            val idxBracket = matcher.end() - 1
            DividedInsertValuesStatement(
                stmt.substring(0, idxBracket).trim,
                stmt.substring(idxBracket).trim)
        } else {
            throw new IllegalArgumentException("Failed to divide statement: " + stmt)
        }
    }

    /**
     * The (?i)…(?-i) pairs make only the keywords case-insensitive; a setting is an optionally
     * backquoted identifier, "=", and a value.
     */
    val regexMatchValuesBracket: Pattern = {
        val aSetting = """([a-zA-Z_]\w*|`[a-zA-Z_]\w*`)\s*=\s*(\S+|'.+')"""
        val formatValues = Seq(
            """(?i)FORMAT VALUES SETTINGS(?-i)\s+""",
            s"""$aSetting(\\s*,\\s*$aSetting)*""",
            """\s+\(""").mkString

        Seq(
            """(?i)VALUES(?-i)\s*\(""", // for statement: INSERT ... VALUES (...
            formatValues
        ).map(x => s"($x)").mkString("|").r.pattern
    }
}
