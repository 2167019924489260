/*
 * Parses a dotted table reference of one, two or three parts into database, schema and table name.
 * Each part is either a run of word characters or a backquoted name that may hold dots, spaces or
 * hyphens. Regex patterns in a match must fit the whole string, so three parts fill every field,
 * two leave the schema empty and one sets only the table.
 */
package com.bytedance.bytehouse.flink.table.cdc.ogg

import com.bytedance.bytehouse.commons._

object FullyQualifiedTableName {

  final private val FullPattern = """(\w+|`[^`]+`)\.(\w+|`[^`]+?`)\.(\w+|`[^`]+`)""".r

  final private val NoSchemaPattern = """(\w+|`[^`]+`)\.(\w+|`[^`]+`)""".r

  final private val TableOnlyPattern = """(\w+|`[^`]+`)""".r

  def parse(s: String): FullyQualifiedTableName = {
    val raw = s match {
      case FullPattern(db, schema, table)  => FullyQualifiedTableName(Some(db), Some(schema), table)
      case NoSchemaPattern(db, table)      => FullyQualifiedTableName(Some(db), None, table)
      case TableOnlyPattern(table)         => FullyQualifiedTableName(None, None, table)
      // Anything else, such as four parts or an unquoted hyphen like my-db.t, is rejected.
      case _                               => throw new IllegalArgumentException(s"Failed to parse fully qualified table name: $s")
    }
    // Every captured part, quoted or not, goes through removeBackQuotesIfExists before the result
    // is returned.
    raw.copy(raw.database.map(_.removeBackQuotesIfExists), raw.schemaName.map(_.removeBackQuotesIfExists), raw.tableName.removeBackQuotesIfExists)
  }
}

final case class FullyQualifiedTableName(database: Option[String], schemaName: Option[String], tableName: String)
