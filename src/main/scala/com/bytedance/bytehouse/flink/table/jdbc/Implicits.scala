package com.bytedance.bytehouse.flink.table.jdbc

import java.sql.PreparedStatement

import org.apache.flink.table.data.RowData

import com.bytedance.bytehouse.commons.ChainingOps._

object Implicits {

  final implicit class JdbcStatementBuilderOps(private val stmtBuilder: JdbcStatementBuilder) extends AnyVal {

    /** Serialize the row data to given prepared statement by applying the
     * statement builder. The prepared statement can be further reused because
     * it's merely mutated with new values.
     *
     * Tap is applied to make the operation fluent.
     */
    final def serialize(rowData: RowData, preparedStmt: PreparedStatement): PreparedStatement = {
      // Only binds parameters; executing or batching the statement is left to the caller, which
      // may reuse it for the next row.
      preparedStmt.tap(stmtBuilder.accept(_, rowData))
    }

  }
}
