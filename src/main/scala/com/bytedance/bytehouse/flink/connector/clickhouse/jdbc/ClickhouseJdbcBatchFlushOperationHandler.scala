/*
 * Builds a JdbcBatchFlushOperationHandler that inserts rows into the given table over the given
 * shard connection. Field names and types come from the schema. The INSERT is prepared anew on
 * each op and closed when the op ends. Rows are bound by a ClickHouseRowSerializer that uses the
 * same connection.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.commons.{CallByLambdaOperable0, Using}
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ByteHouseCeSqlUtils
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchFlushOperationHandler
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement.BySql
import com.bytedance.bytehouse.jdbc.{LazyConnection, LazyPreparedStatement}
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.RowData

import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration

/**
 * Inserts rows of the schema into a table on a connection of the pool; each flush prepares its
 * statement anew and closes it afterwards.
 */
object ClickhouseJdbcBatchFlushOperationHandler {

  def apply(tableName: String,
            schema: ResolvedSchema,
            timestampOffset: Option[Duration],
            conn: ClickHouseJdbcConnectionOctopus,
            config: ClickHouseConfig): JdbcBatchFlushOperationHandler[RowData] = {
    // Implicit so the ClickHouseRowSerializer below receives conn.
    implicit val connection: CallByLambdaOperable0[LazyConnection] = conn
    val fieldNames = schema.getColumnNames.asScala.toArray
    val fieldTypes = schema.getColumnDataTypes.asScala.toArray
    // Copies the config with only tableName replaced, so the INSERT targets the given table and
    // keeps the other settings.
    val stmt = BySql(ByteHouseCeSqlUtils.sqlInsert(fieldNames, config.copy(tableName = tableName)))
    val opPreparedStmt = new CallByLambdaOperable0[LazyPreparedStatement] {
      override def op[U](f: LazyPreparedStatement => Unit)(g: LazyPreparedStatement => U): U =
        // f and g run on the same freshly prepared statement, and Using closes it even if either
        // throws.
        conn.op(_ => ())(c => Using.resource(new LazyPreparedStatement(c, stmt)) { ps => f(ps); g(ps) })
    }
    // No delete flag is bound, so rows are written as plain inserts with the caller's timestamp
    // offset.
    val serializer = new ClickHouseRowSerializer(fieldNames, fieldTypes, timestampOffset, useDeleteFlag = false, config.logRecordsOut)
    // userDefinedDml and the query timeout are taken from the config.
    new JdbcBatchFlushOperationHandler(opPreparedStmt, serializer, config.userDefinedDml, config.jdbcQueryTimeout)
  }
}
