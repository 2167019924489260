/*
 * Wraps a CREATE TABLE DDL and lazily extracts its optional quoted UUID from the single-line form,
 * using the companion's regex.
 */
package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.clickhouse.{
  AbstractClickHouseTableDdlInfo,
  ClickHouseLocalTableDdlInfoLike,
  SupportedDdlClauseClusterBy
}

final class CnchTableDdlInfo(ddl: String)
    extends AbstractClickHouseTableDdlInfo(ddl)
    with ClickHouseLocalTableDdlInfoLike
    with SupportedDdlClauseClusterBy {

  /**
   * Yields an empty string when no UUID clause follows the table name, and throws only when no
   * CREATE TABLE header matches.
   */
  @transient lazy val tableUuid: String = {
    CnchTableDdlInfo.tableUuidPattern
      .findFirstMatchIn(singleLineDdl) match {
      case Some(tableUuidMatcher) =>
        Option(tableUuidMatcher.group(1))
          .map(_ => tableUuidMatcher.group(2))
          .getOrElse("")
      case _ => throw new IllegalArgumentException(s"Failed to extract table UUID of DDL: $singleLineDdl")
    }
  }

}

object CnchTableDdlInfo {
  /**
   * Group 1 is the optional UUID clause and group 2 its quoted value.
   */
  val tableUuidPattern = """(?i)CREATE\s+TABLE(?-i)\s+.+?\s+((?i)UUID(?-i)\s+'(.+?)')?""".r
}
