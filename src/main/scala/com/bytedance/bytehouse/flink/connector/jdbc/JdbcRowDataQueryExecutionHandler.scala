/*
 * Runs SQL through the wrapped LazyStatement and turns the result rows into Flink RowData with a
 * ResultSetRowDataConstructor, returning them as a Java collection.
 */
package com.bytedance.bytehouse.flink.connector.jdbc

import java.util

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractJdbcQueryExecutionHandler
import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import com.bytedance.bytehouse.jdbc.LazyStatement
import org.apache.flink.table.data.RowData

class JdbcRowDataQueryExecutionHandler(opStmt: CallByLambdaOperable0[LazyStatement]) extends AbstractJdbcQueryExecutionHandler(opStmt) with AutoCloseable {

  /**
   * Declared final, so subclasses cannot change how rows are built.
   */
  final def executeQuery(
    sql: String,
    resultRowDataConstructor: ResultSetRowDataConstructor,
  ):util.Collection[RowData] = {
    // Passes constructInsert to the parent's executeQuery as the function that converts each row.
    super.executeQuery(
      sql,
      resultRowDataConstructor.constructInsert
    )
  }

  // nothing to release here
  override def close(): Unit = { }
}
