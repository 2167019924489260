package com.bytedance.bytehouse.ce

import com.bytedance.bytehouse.clickhouse.{AbstractClickHouseTableDdlInfo, ClickHouseExpr, ClickHouseLocalTableDdlInfoLike}
import com.bytedance.bytehouse.commons.StringOps

/** DDL of a local (MergeTree family) table of a ClickHouse cluster. */
final class CeLocalTableDdlInfo(ddl: String)
  extends AbstractClickHouseTableDdlInfo(ddl)
    with ClickHouseLocalTableDdlInfoLike

object CeLocalTableDdlInfo {
  def apply(ddl: String): CeLocalTableDdlInfo = new CeLocalTableDdlInfo(ddl)
}

/**
 * DDL of a table with the engine `Distributed(cluster, database, local_table[, sharding_key[, policy_name]])`.
 */
final class CeDistributedTableDdlInfo(ddl: String) extends AbstractClickHouseTableDdlInfo(ddl) {

  @transient private lazy val engineArgs = CeDistributedTableDdlInfo.distributedEnginePattern
    .findFirstMatchIn(allClauses)
    .getOrElse(throw new IllegalArgumentException(s"Not a Distributed table: $singleLineDdl"))

  def localTableName(): String = engineArgs.group(3).removeQuotesIfExists().removeBackQuotesIfExists()

  /** The sharding key expression, or "" if the table has none. */
  @transient lazy val exprSharding: String = Option(engineArgs.group(4)).getOrElse("")

  @transient lazy val colNamesSharding: Array[String] = ClickHouseExpr.extractVariables(exprSharding).toArray
}

object CeDistributedTableDdlInfo {
  def apply(ddl: String): CeDistributedTableDdlInfo = new CeDistributedTableDdlInfo(ddl)

  /**
   * Groups: cluster, database, local table, sharding key (optional); a trailing quoted policy name
   * is left out of the sharding key.
   */
  val distributedEnginePattern: scala.util.matching.Regex =
    """(?i)^ENGINE\s*=\s*Distributed\s*\((?-i)\s*([^,]+?)\s*,\s*([^,]+?)\s*,\s*([^,)]+?)\s*(?:,\s*(.+?)\s*(?:,\s*'[^']*'\s*)?)?\)\s*(?:SETTINGS\b.*|COMMENT\b.*)?$""".r
}

/** A Distributed table and its local table: keys come from the local table, sharding from the Distributed one. */
final case class CeTableDdlInfo(distributed: CeDistributedTableDdlInfo, local: CeLocalTableDdlInfo) {
  def localTableName(): String = distributed.localTableName()
  def colNamesPrimaryKey: Array[String] = local.colNamesPrimaryKey
  def colNamesPartitionBy: Array[String] = local.colNamesPartitionBy
  def colNamesOrderBy: Array[String] = local.colNamesOrderBy
  def colNamesUniqueKey: Array[String] = local.colNamesUniqueKey
  def colNamesSharding: Array[String] = distributed.colNamesSharding
}
