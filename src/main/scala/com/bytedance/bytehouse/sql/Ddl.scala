/*
 * Classifies DDL text into one of eight DdlType cases by matching it against an ordered list of
 * regexes, and Ddl carries database, table, SQL text and type together. Each match is
 * whole-statement, case-insensitive and spans lines, so multi-line statements classify; anything
 * unmatched raises UnsupportedDdlException.
 */
package com.bytedance.bytehouse.sql

import com.bytedance.bytehouse.sql.SqlExceptions.UnsupportedDdlException

import scala.util.matching.Regex

/** A DDL statement on a table, as carried through the stream next to its rows. */
final case class Ddl(database: String, tableName: String, sql: String, ddlType: DdlType)

/**
 * Extending Product with Serializable keeps the inferred type of a collection of these case
 * objects as plain DdlType.
 */
sealed trait DdlType extends Product with Serializable

object DdlType {
  case object CreateTable extends DdlType
  case object DropTable extends DdlType
  case object TruncateTable extends DdlType
  case object RenameTable extends DdlType
  case object AddColumn extends DdlType
  case object DropColumn extends DdlType
  case object ModifyColumn extends DdlType
  case object RenameColumn extends DdlType

  /**
   * Shared prefix of the ALTER patterns: ALTER TABLE, one whitespace-free table token, then
   * whitespace; `ALTER TABLE db.t RENAME COLUMN a TO b` fails the earlier RENAME TO/AS entry and
   * reaches RenameColumn.
   */
  private val AlterTable = """(?is)\s*ALTER\s+TABLE\s+\S+\s+"""

  /** Tried in order; the first whole-statement match wins. */
  private val patterns: Seq[(Regex, DdlType)] = Seq(
    """(?is)\s*CREATE\s+TABLE\b.*""" -> CreateTable,
    """(?is)\s*DROP\s+TABLE\b.*""" -> DropTable,
    """(?is)\s*TRUNCATE\b.*""" -> TruncateTable,
    """(?is)\s*RENAME\s+TABLE\b.*""" -> RenameTable,
    s"${AlterTable}RENAME\\s+(TO|AS)\\b.*" -> RenameTable,
    s"${AlterTable}RENAME\\s+COLUMN\\b.*" -> RenameColumn,
    s"${AlterTable}ADD\\s+(COLUMN\\s+)?(?!(INDEX|KEY|PRIMARY|UNIQUE|CONSTRAINT|PARTITION)\\b).*" -> AddColumn,
    s"${AlterTable}DROP\\s+(COLUMN\\s+)?(?!(INDEX|KEY|PRIMARY|UNIQUE|CONSTRAINT|PARTITION)\\b).*" -> DropColumn,
    s"${AlterTable}(MODIFY|CHANGE)\\b.*" -> ModifyColumn
  ).map { case (regex, ddlType) => regex.r -> ddlType }

  /**
   * Classifies a DDL statement.
   *
   * @throws UnsupportedDdlException for any other statement
   */
  def parse(sql: String): DdlType =
    // The ADD and DROP lookaheads turn away `ALTER TABLE t ADD INDEX i ...`, so that statement,
    // like an empty string, finds no entry and throws.
    patterns
      .collectFirst { case (regex, ddlType) if regex.matches(sql) => ddlType }
      .getOrElse(throw new UnsupportedDdlException(s"Unsupported DDL: $sql"))
}
