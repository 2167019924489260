package com.bytedance.bytehouse.flink.connector.jdbc

import java.sql.ResultSet
import java.util

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.commons.Using.resource
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.jdbc.LazyPreparedStatement
import org.apache.flink.table.data.RowData

/** Looks up the rows of one key through a prepared statement whose parameters are the key fields.
  *
  * @param opPreparedStmt
  *   the prepared statement the key is bound to
  * @param keyRowSerializer
  *   binds the key fields, in order, to the statement's parameters
  */
abstract class AbstractJdbcLookupOperationHandler[T](
  opPreparedStmt: CallByLambdaOperable0[LazyPreparedStatement],
  keyRowSerializer: RowSerializer) {

  /** Converts the row that rs currently points at. */
  protected def convert(rs: ResultSet): T

  /**
   * Reads every row found into memory. Calls sharing the statement run one at a time, since the
   * key is bound to the statement itself.
   */
  final def lookup(keyRow: RowData): util.Collection[T] = opPreparedStmt.synchronized {
    opPreparedStmt.op(_ => {}) { stmt =>
      val rows = new util.ArrayList[T]
      resource(keyRowSerializer.serialize(keyRow, stmt()).executeQuery()) { rs =>
        while (rs.next()) rows.add(convert(rs))
      }
      rows
    }
  }
}
