package com.bytedance.bytehouse.flink.connector.jdbc

import java.sql.ResultSet

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.jdbc.LazyPreparedStatement
import org.apache.flink.table.data.RowData

/** A lookup handler implementation that looks up rows via JDBC and returns them as [[RowData]].
  *
  * @param opPreparedStmt
  *   the lookup handler operates over the pre-prepared statement
  * @param keyRowSerializer
  *   serializes the join key before perform the prepared statement lookup
  * @param rowDataConstructor
  *   constructs [[RowData]] from the lookup res element in [[ResultSet]]
  */
final class JdbcRowDataLookupOperationHandler(
  opPreparedStmt: CallByLambdaOperable0[LazyPreparedStatement],
  keyRowSerializer: RowSerializer,
  rowDataConstructor: ResultSetRowDataConstructor)
    extends AbstractJdbcLookupOperationHandler[RowData](opPreparedStmt, keyRowSerializer) {

  /**
   * Builds one RowData from the row that rs currently points at. The base handler decides when
   * this is called and how the rows are collected.
   */
  override protected def convert(rs: ResultSet): RowData = rowDataConstructor.constructInsert(rs)

}
