package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.CreateTableClauseSettings
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema

/**
 * A table as read from the server: its columns (DESCRIBE) and the clauses of its DDL.
 */
final case class ClickHouseTable(
  dbName: String,
  tableName: String,
  schema: BasicTableSchema,
  clauses: CreateTableClauseSettings
)

object ClickHouseTable {

  /** The kind of table, which tells a loader where the clauses of a table are found. */
  sealed trait ClickHouseTableType extends Serializable

  /** A Distributed table whose key clauses are those of the local table it points to. */
  case object CeTableType extends ClickHouseTableType
}
