/*
 * Binds a Flink row to an INSERT whose parameter list has the sign column at idxSignCol. The
 * per-field hook moves each field at or after that position one parameter right. The whole-row
 * serialize then fills the gap with the sign derived from the row kind. The implicit connection
 * goes to the parent serializer.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import java.sql.PreparedStatement

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer.RowFieldSerializerLike
import com.bytedance.bytehouse.jdbc.LazyConnection
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType
import org.apache.flink.types.RowKind
import org.apache.logging.log4j.LogManager

/**
 * For the INSERT of [[com.bytedance.bytehouse.clickhouse.CollapsingMergeTreeSqlUtils]], which has
 * the sign column at the 1-based position idxSignCol among the fields: the fields from that
 * position on move one parameter to the right, and the sign is 1 for INSERT / UPDATE_AFTER and -1
 * for UPDATE_BEFORE / DELETE.
 */
final class ClickHouseCollapsingMergeTreeSerializer(idxSignCol: Int,
                                                    fieldNames: Array[String],
                                                    fieldTypes: Array[DataType],
                                                    config: ClickHouseConfig)(implicit conn: CallByLambdaOperable0[LazyConnection])
  extends AbstractClickHouseRowSerializer(fieldNames, fieldTypes, config.timestampOffsetWithFallback) {

  @transient private lazy val log = LogManager.getLogger(getClass)

  override protected def serialize(rowData: RowData,
                                   idxRowField: Int,
                                   preparedStmt: PreparedStatement,
                                   idxStmtParam: Int,
                                   fieldSerializer: RowFieldSerializerLike): Unit =
    // Example with idxSignCol 3 and fields a, b, c, d: a→1, b→2, c→4, d→5, leaving parameter 3 for
    // the sign.
    super.serialize(rowData, idxRowField, preparedStmt, if (idxStmtParam >= idxSignCol) idxStmtParam + 1 else idxStmtParam, fieldSerializer)

  override def serialize(rowData: RowData, preparedStmt: PreparedStatement): PreparedStatement =
    // tap returns the statement the parent bound, after the sign has been set on it.
    super.serialize(rowData, preparedStmt).tap { stmt =>
      // All four RowKind values are matched, so every row gets a sign of 1 or -1.
      val sign: Byte = rowData.getRowKind match {
        case RowKind.INSERT | RowKind.UPDATE_AFTER => 1
        case RowKind.UPDATE_BEFORE | RowKind.DELETE => -1
      }
      // idxSignCol is the one parameter that no field was shifted onto.
      stmt.setByte(idxSignCol, sign)
      // Logs only when logRecordsOut is set, showing the row with its sign.
      if (config.logRecordsOut) log.info(s"OUT: ${toGenericRowData(rowData)}, sign=$sign")
    }
}
