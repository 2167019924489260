/*
 * Builds the per-table JDBC statements and output formats that the abstract multi-table sink
 * parent asks for. Each table gets a copy of the shared config in which only the database and
 * table name change. The sink mode comes from the cached table's schema and the operands of its
 * unique key clause.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.sql.Driver

import scala.concurrent.duration.Duration

import com.bytedance.bytehouse.clickhouse.ClickHouseExprUtils
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractClickHouseMultiSinkFunction._
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseShardMetrics
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseUtils
import com.bytedance.bytehouse.flink.table.data.RichRowData
import com.bytedance.bytehouse.jdbc.JdbcStatementOctopus
import com.bytedance.bytehouse.table.QualifiedTableName
import org.apache.logging.log4j.LogManager

final class ClickHouseMultiSinkFunction[IN](
    config: ClickHouseConfig,
    tableCache: ClickHouseTableCache,
    cleanupInterval: Duration,
    serializer: RecordSerializer[IN])
  extends AbstractClickHouseMultiSinkFunction[IN](tableCache, cleanupInterval, serializer) {

  @transient private lazy val log = LogManager.getLogger(getClass)

  override protected def getJdbcStatementOctopus[T <: Driver](
      qualifiedTableName: QualifiedTableName): JdbcStatementOctopus[T] = {
    // Passes None as the first argument and a config aimed at the requested table.
    ClickHouseUtils.getServerJdbcStatement[T](None, createConfigCopy(qualifiedTableName))
  }

  override protected def createOutputFormat(
      qualifiedTableName: QualifiedTableName,
      metricsOpt: Option[AbstractClickHouseShardMetrics]): AbstractMultiSinkOutputFormat = {
    val tableConfig = createConfigCopy(qualifiedTableName)
    val table = tableCache.getTable(qualifiedTableName)
    // Flattens the unique key clause's operands into one collection, which then feeds the choice
    // of sink mode.
    val uniqueKeys = table.clauses.uniqueKey.rawKey.flatMap(ClickHouseExprUtils.getOperands)
    val sinkMode = createSinkMode(tableConfig, table.schema, uniqueKeys)
    log.info(s"Creating ClickHouseOutputFormat: UniqueKeys: $uniqueKeys | SinkMode: $sinkMode")
    // tap runs setOutputFormatContext on the new format, then returns that same format.
    ClickHouseShardOutputFormat.build[RichRowData](tableConfig, table.schema, metricsOpt)(sinkMode).tap(setOutputFormatContext)
  }

  // Same config, pointed at the given table
  private def createConfigCopy(qualifiedTableName: QualifiedTableName): ClickHouseConfig = {
    // copy keeps every other setting, so all tables share the same connection options.
    config.copy(database = qualifiedTableName.dbName, tableName = qualifiedTableName.tableName)
  }

}
