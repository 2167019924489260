package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseUtils
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcRowDataQueryExecutionHandler
import com.bytedance.bytehouse.jdbc.JdbcStatementOctopus

/**
 * Runs queries on the shards of the configured table, and closes its statements on close.
 */
final class ClickHouseJdbcRowDataQueryExecutionHandler private (stmt: JdbcStatementOctopus[_])
  extends JdbcRowDataQueryExecutionHandler(stmt) {

  def this(config: ClickHouseConfig) = this(ClickHouseUtils.getServerJdbcStatement(None, config))

  override def close(): Unit = stmt.close()
}
