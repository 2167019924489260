/*
 * Models where a column is placed in a table definition and renders that as a SQL clause: empty,
 * FIRST, or AFTER a column. Last and Before need the current column names, which callers supply as
 * an implicit function. clauseOf dispatches on the case and passes that function through, and
 * Before is rewritten as FIRST or as AFTER its predecessor.
 */
package com.bytedance.bytehouse.clickhouse.sql

import com.bytedance.bytehouse.commons._

sealed trait ColumnPosition

object ColumnPosition {

  case object Unspecified extends ColumnPosition {
    val toClause: String = ""
  }
  val unspecified: Unspecified.type = Unspecified

  case object First extends ColumnPosition {
    val toClause: String = "FIRST"
  }
  val first: First.type = First

  case object Last extends ColumnPosition {
    def toClause(implicit getColumnNames: () => Array[String]): String = {
      // Array.last throws NoSuchElementException when the name list is empty.
      After(getColumnNames().last).toClause
    }
  }
  val last: Last.type = Last

  final case class After(colName: String) extends ColumnPosition {
    @transient
    lazy val toClause: String = s"AFTER ${colName.backQuotedIfNot}"
  }

  def after(colName: String): After = After(colName)

  final case class Before(colName: String) extends ColumnPosition {
    def toClause(implicit getColumnNames: () => Array[String]): String = {
      val columnNames = getColumnNames()
      // Back quotes are stripped before the lookup. With columns [a, b, c], Before(b) gives AFTER
      // a and Before(a) gives FIRST; an unknown name gives index -1 and throws.
      columnNames.indexOf(colName.removeBackQuotesIfExists()) match {
        case 0 => {
          First.toClause
        }
        case i if i > 0 => {
          After(columnNames(i - 1)).toClause
        }
        case invalidIndex =>
          throw new IllegalArgumentException(
            s"Column ${colName.backQuotedIfNot} not found " +
              s"(index: $invalidIndex) in the obtained schema, " +
              s"where available columns are ${columnNames.mkString("[", ", ", "]")}"
          )
      }
    }
  }

  def before(colName: String): Before = Before(colName)

  def clauseOf(colPos: ColumnPosition)(
      implicit getColumnNames: () => Array[String]): String = {
    colPos match {
      case Unspecified => Unspecified.toClause
      case First       => First.toClause
      case Last        => Last.toClause
      case a: After    => a.toClause
      case b: Before   => b.toClause
    }
  }

}
