package com.bytedance.bytehouse.sql

import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.commons.{DataTypeAdapter, StringOps}

/**
 * Normalized definition of a column, containing information from `column_definition` + `null_definition`.
 *
 * @param dataType       data type
 * @param isNullable     indicates if the column has been marked as nullable with NULL
 * @param commentExpr    comment expression, or none if not exists
 * @param isFirst        if the column is added as the first column to a table
 * @param afterExpr      the column after which the new column should be placed, or none if not exists
 */

// Example SQL (split into tokens by space)     commentExpr         isFirst   afterExpr
//                   "first_col UInt8 COMMENT 'comment 123' FIRST"  "comment 123"        true        none
//                 "second_col UInt8 COMMENT 'comment 456' AFTER `first_col`" "comment 456" false "first_col"

case class ColumnDefinition(dataType: String, isNullable: Boolean = true, commentExpr: Option[String] = None,
                            isFirst: Boolean = false, afterExpr: Option[String] = None) {

  // Rejects only FIRST and AFTER together; either alone or neither passes, and a conflict throws
  // IllegalArgumentException.
  require(
    !isFirst && afterExpr.isEmpty || isFirst ^ afterExpr.isDefined,
    "FIRST AND AFTER expression is mutually exclusive"
  )

  private val adaptedDataTypeWithNull = {
    // Wraps only when not already wrapped, so "UInt8" becomes "Nullable(UInt8)" but
    // "Nullable(UInt8)" stays as is.
    if (isNullable && !dataType.startsWith("Nullable("))
      s"Nullable($dataType)"
    else
      dataType
  }

  /**
   * Parts come in the order type, COMMENT, FIRST, AFTER, and absent parts are left blank.
   */
  override def toString: String = {
    s"""
       | $adaptedDataTypeWithNull
       | ${if (commentExpr.isDefined) s"COMMENT '${commentExpr.get}'" else ""}
       | ${if (isFirst) "FIRST" else ""}
       | ${if (afterExpr.isDefined) s"AFTER ${afterExpr.get}" else ""}
       |""".flattenToSingleLine
  }
}

object ColumnDefinition {

  private val CaptureCommentRegex = """(?i)COMMENT\s+'((?:[^']|.)*)'""".r
  /**
   * Backticks around the name are dropped: "AFTER `first_col`" captures "first_col".
   */
  private val CaptureAfterRegex = """(?i)AFTER\s+`?([^`\s]+)`?""".r

  private def checkNotNullExistence(tokens: Seq[String]): Boolean = {
    val idxOfNot = tokens.indexOf("NOT")
    // The caller passes uppercased tokens, so "not null" matches too.
    idxOfNot != -1 && tokens(idxOfNot+1).toUpperCase.equals("NULL")
  }

  def apply(dataType: String, tokens: Seq[String])
           (implicit dataTypeAdapter: DataTypeAdapter[String, String]): ColumnDefinition = {
    // The regexes run on the original case, so the captured comment keeps its casing; keywords are
    // looked up in the uppercased tokens.
    val joined = tokens.mkString(" ")
    val uppercase = tokens.map(_.toUpperCase())
    ColumnDefinition(
      dataType = dataTypeAdapter.adapt(
        if (uppercase.contains("UNSIGNED")) s"$dataType UNSIGNED" else dataType
      ),
      isNullable = !checkNotNullExistence(uppercase),
      commentExpr = CaptureCommentRegex.captureFirstMatch(joined),
      isFirst = uppercase.contains("FIRST"),
      afterExpr = CaptureAfterRegex.captureFirstMatch(joined)
    )
  }
}
