/*
 * Wraps a parsed ClickHouse column with an optional default value and an optional comment, and
 * renders them back as a column definition for DDL. The companion object builds instances either
 * from a whole schema string or from a name and type that must not be blank. Equality and hashing
 * cover the wrapped column, the default and the comment, so two instances with the same column but
 * different defaults are not equal.
 */
package com.bytedance.bytehouse.table

import java.util.Objects.hash
import java.util.{Optional, List => JList}

import com.bytedance.bytehouse.commons.Preconditions.checkNonBlank
import com.bytedance.bytehouse.commons.StringOps
import com.bytedance.bytehouse.sql.SqlUtils.literalValueOf
import com.clickhouse.data.ClickHouseColumn

import scala.collection.JavaConverters._

/**
 * Internal metadata representation of a clickhouse column.
 * For generic usage, consider using [[ClickHouseColumn]] instead.
 */
@SerialVersionUID(1L)
final class ByteHouseColumn(private val column: ClickHouseColumn,
                            private val defaultValue: Optional[Object],
                            private val comment: Optional[String])
  extends Serializable {

  /**
   * Auxiliary constructor for a column with neither a default nor a comment, as used by parse.
   */
  def this(column: ClickHouseColumn) {
    this(column, Optional.empty[Object], Optional.empty[String])
  }

  def getNativeColumn: ClickHouseColumn = column
  def getColumnName: String = column.getColumnName
  def getTypeName: String = column.getOriginalTypeName
  def isNullable: Boolean = column.isNullable

  def hasDefault: Boolean = defaultValue.isPresent
  def getDefaultValue: Optional[Object] = defaultValue

  def hasComment: Boolean = comment.isPresent
  def getComment: Optional[String] = comment

  /**
   * Produces "name type[ DEFAULT literal][ COMMENT 'text']", e.g. column x of type Int32 with
   * default 5 gives "`x` Int32 DEFAULT " plus whatever literalValueOf renders for 5.
   */
  override def toString: String = {
    var colName = column.getColumnName.backQuotedIfNot
    val originType = column.getOriginalTypeName
   
    var colType =
      // For type names beginning with Nullable(Array or Nullable(Map, one extra closing
      // parenthesis is appended to the original type name.
      if (originType.startsWith("Nullable(Array") || originType.startsWith("Nullable(Map"))
        originType + ")"
      else
        originType

    // The default is rendered as SQL through literalValueOf; an absent default contributes an
    // empty string.
    val defaultValueExpr = if (defaultValue.isPresent)
      " DEFAULT " + literalValueOf(defaultValue.get) else ""

    // backslashes are escaped first so that quotes in the comment cannot end the literal
    val commentExpr = if (comment.isPresent)
      " COMMENT " + comment.get.replaceAllLiterally("\\", "\\\\").replaceAllLiterally("\'", "\\\'").singleQuotedIfNot else ""

    // Absent parts are empty strings, so the result is at least "name type"; trim strips the outer
    // whitespace.
    s"$colName $colType$defaultValueExpr$commentExpr".trim
  }

  /**
   * Hashes the same three fields that equals compares, keeping the two consistent.
   */
  override def hashCode: Int = hash(column, defaultValue, comment)
  override def equals(obj: Any): Boolean = obj match {
    case that: ByteHouseColumn =>
      this.column == that.column &&
        this.defaultValue == that.defaultValue &&
        this.comment == that.comment
    case _ => false
  }
}

object ByteHouseColumn extends Serializable {
  /**
   * Each parsed column gets no default and no comment, and the Scala buffer is converted back to a
   * Java list.
   */
  def parse(schemaLiteral: String): JList[ByteHouseColumn] = ClickHouseColumn
    .parse(schemaLiteral).asScala.map(new ByteHouseColumn(_)).asJava

  def of(colName: String, colType: String): ByteHouseColumn =
    new ByteHouseColumn(ClickHouseColumn.of(
      checkNonBlank(colName),
      checkNonBlank(colType)
    ))

  /**
   * A null default becomes an empty Optional through ofNullable, so hasDefault is then false.
   */
  def of(colName: String, colType: String, defaultValue: Object): ByteHouseColumn =
    new ByteHouseColumn(ClickHouseColumn.of(
      checkNonBlank(colName),
      checkNonBlank(colType)),
      Optional.ofNullable(defaultValue),
      Optional.empty[String]
    )

  def of(colName: String, colType: String, defaultValue: Object, comment: String): ByteHouseColumn =
    new ByteHouseColumn(ClickHouseColumn.of(
      checkNonBlank(colName),
      checkNonBlank(colType)),
      Optional.ofNullable(defaultValue),
      Optional.ofNullable(comment)
    )
}
