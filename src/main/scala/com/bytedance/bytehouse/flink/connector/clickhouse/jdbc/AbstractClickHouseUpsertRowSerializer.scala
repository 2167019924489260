/*
 * Extends the ClickHouse row serializer for upserts: each row is first bound by the base
 * serialize, then an optional delete flag taken from the row kind is bound as one extra parameter,
 * and the row may be logged. The flag and logging behaviour is chosen once, at construction, into
 * serializeImpl, and the final serialize only forwards to it.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.jdbc.LazyConnection
import org.apache.flink.table.types.DataType
import org.apache.flink.types.RowKind
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j._

import java.sql.PreparedStatement
import scala.concurrent.duration.Duration

/**
 * WARNING: flink passes [[RowData]] around with internal representation,
 * which cannot be directly used for type-based pattern matching
 * on external types. Expecting java.lang.String but getting [[StringData]]
 */
abstract class AbstractClickHouseUpsertRowSerializer(
                                                      fieldNames: Array[String], fieldTypes: Array[DataType],
                                                      timestampOffset: Option[Duration],
                                                      useDeleteFlag: Boolean, logRecordsOut: Boolean
                                                    )(
                                                      implicit conn: CallByLambdaOperable0[LazyConnection]
                                                    ) extends AbstractClickHouseRowSerializer(fieldNames, fieldTypes, timestampOffset) {
  /**
   * Transient and lazy, so the logger is not serialized with the serializer and is created on its
   * first use.
   */
  @transient
  private lazy val log = LogManager.getLogger(this.getClass)

  /**
   * Built once per instance, so useDeleteFlag is checked at construction and not again for every
   * row.
   */
  private val serializeImpl: (RowData, PreparedStatement) => PreparedStatement = {
    if (useDeleteFlag) {
      // JDBC parameter indices start at 1, so with fieldLength 3 the flag binds to parameter 4,
      // right after the fields.
      val deleteFieldIdx = fieldLength + 1
      (rowData, preparedStmt) => super.serialize(rowData, preparedStmt).tap { stmt =>
        // Computed after the fields are bound, so an unsupported row kind throws with the
        // statement already partly filled.
        val deleteFlag = getDeleteFlagValue(rowData.getRowKind)
        stmt.setInt(deleteFieldIdx, deleteFlag)
        if (logRecordsOut) {
          log.info(s"OUT: ${toGenericRowData(rowData)}, _delete_flag_=$deleteFlag")
        }
      } // end of deleteFlag
    } else {
      (rowData, preparedStmt) => super.serialize(rowData, preparedStmt).tap { stmt =>
        if (logRecordsOut) {
          log.info(s"OUT: ${toGenericRowData(rowData)}")
        }
      } // end of else
    }
  } // end of serializeImpl

  /**
   * Final, so subclasses cannot skip the delete flag and logging chosen in serializeImpl.
   */
  final override def serialize(rowData: RowData, preparedStmt: PreparedStatement): PreparedStatement =
    serializeImpl(rowData, preparedStmt)

  /**
   * @see
   *      <br>[[org.apache.flink.types.RowKind#INSERT]]
   *      <br>[[org.apache.flink.types.RowKind#UPDATE_BEFORE]]
   *      <br>[[org.apache.flink.types.RowKind#UPDATE_AFTER]]
   *      <br>[[org.apache.flink.types.RowKind#DELETE]]
   */
  private def getDeleteFlagValue: RowKind => Int = {
    // INSERT and UPDATE_AFTER give 0 because they carry the row's new state; UPDATE_BEFORE and
    // DELETE give 1 because they retract a state.
    case RowKind.INSERT => 0
    case RowKind.UPDATE_BEFORE => 1
    case RowKind.UPDATE_AFTER => 0
    case RowKind.DELETE => 1
    // Any other value, for example a null row kind, falls through to here and throws.
    case kind =>
      throw new IllegalArgumentException(s"Invalid row kind: $kind")
  }

} // end of class AbstractClickHouseUpsertRowSerializer
