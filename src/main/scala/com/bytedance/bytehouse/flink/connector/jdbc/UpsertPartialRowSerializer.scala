/*
 * Binds a Flink row to a ClickHouse insert statement for partial upserts, adding two parameters
 * after the row's fields: a comma-separated list of columns to update and a delete flag derived
 * from the row kind. The base class binds the fields, then the public serialize sets both extra
 * parameters and can log the outgoing record. When delete-to-null is enabled, DELETE rows take
 * their own path. Key columns are bound normally, every other column is bound through a NULL-typed
 * serializer, the update list is '' and the flag is 0. The companion object supplies the per-type
 * defaults used in place of nulls in ignore-null mode.
 */
package com.bytedance.bytehouse.flink.connector.jdbc

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseSinkConfigLike
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.AbstractClickHouseRowSerializer
import com.bytedance.bytehouse.flink.table.data.RichRowData
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer.RowFieldSerializerLike
import com.bytedance.bytehouse.jdbc.LazyConnection

import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.{DecimalType, LogicalType, LogicalTypeRoot}
import org.apache.flink.types.RowKind
import org.apache.logging.log4j.{LogManager, Logger}

import java.math.{BigDecimal, BigInteger}
import java.sql.{PreparedStatement, Timestamp}
import java.time.{LocalDate, LocalDateTime, LocalTime, ZoneOffset}

import scala.concurrent.duration.Duration

/**
 * fieldNames and fieldTypes are indexed in step; upsertKey names the columns that identify a row,
 * which are never put in the update list.
 */
abstract class UpsertPartialRowSerializer(
                                           fieldNames: Array[String],
                                           fieldTypes: Array[DataType],
                                           timestampOffset: Option[Duration],
                                           isUpsertWithDeleteToNull: Boolean,
                                           upsertKey: Set[String],
                                           config: ClickHouseSinkConfigLike,
                                         )(implicit conn: CallByLambdaOperable0[LazyConnection])
  extends AbstractClickHouseRowSerializer(
    fieldNames,
    fieldTypes,
    timestampOffset,
  ) {

  // Construction throws IllegalArgumentException on an empty key, since the update lists and
  // keyIndices are both derived from it.
  require(upsertKey.nonEmpty,
    "The unique key and partition key must be set when upsert partial is enabled.")

  protected override val clampDateAndDateTime: Boolean = false

  /**
   * With delete-to-null a DELETE is sent with flag 0 rather than 1.
   */
  private val deleteFlagValueForDelete = if (isUpsertWithDeleteToNull) 0 else 1

  @transient
  lazy private val log: Logger = LogManager.getLogger(this.getClass)

  /**
   * Non-key column names; e.g. fields [id, a, b] with key {id} give {a, b}.
   */
  lazy private val allUpdateColNames: Set[String] = fieldNames.filterNot(upsertKey.contains).toSet
  /**
   * Update list used when nothing narrows it; joined in Set iteration order, not field order, then
   * passed through config.appendUpdateColumnsIfExists.
   */
  lazy private val allUpdateCols: String =
    allUpdateColNames.mkString(",") |> config.appendUpdateColumnsIfExists

  /**
   * Maps each non-key field index to its type default. Being lazy, the whole map is built on first
   * use, so a non-key column whose type defaultOf rejects throws UnsupportedOperationException
   * then, not at construction.
   */
  lazy private val indexedUpdateColDefaults: Map[Int, AnyRef] = fieldNames
    .zipWithIndex
    .filter { case (fName, _) => allUpdateColNames(fName) }
    .map { case (_, i) =>
      i -> UpsertPartialRowSerializer.defaultOf(fieldTypes(i).getLogicalType)
    }
    .toMap

  /**
   * A RichRowData carries its own list; ignore-null mode drops columns that are null in this row;
   * otherwise all non-key columns. Example: key {id}, fields [id, a, b], b null, ignore-null on
   * gives "a" before appending.
   */
  private def resolveUpdateColumns(rowData: RowData): String = {
    rowData match {
      case row: RichRowData => row
        .getUpdateColumns
        .|>(config.appendUpdateColumnsIfExists)
      case row if config.isPartialUpsertIgnoreNull =>
        val nullColNames = fieldNames.indices
          .filter(row.isNullAt)
          .map(fieldNames)
        (allUpdateColNames -- nullColNames)
          .mkString(",")
          .|>(config.appendUpdateColumnsIfExists)
      case _ => allUpdateCols
    }
  }

  override protected def serialize(rowData: RowData,
                                   idxRowField: Int,
                                   preparedStmt: PreparedStatement,
                                   idxStmtParam: Int,
                                   fieldSerializer: RowFieldSerializerLike): Unit = {
    // Key columns have no default entry, so a null key binds SQL null through orNull.
    if (config.isPartialUpsertIgnoreNull && rowData.isNullAt(idxRowField)) {
      preparedStmt.setObject(idxStmtParam, indexedUpdateColDefaults.get(idxRowField).orNull)
    } else {
      super.serialize(rowData, idxRowField, preparedStmt, idxStmtParam, fieldSerializer)
    }
  }

  /**
   * The two extra parameters follow the fields; with fieldLength 3 they are parameters 4 and 5.
   */
  private lazy val updateColsIdx = fieldLength + 1
  private lazy val deleteFlagIdx = fieldLength + 2

  /**
   * Transient lazy values are rebuilt from the constructor arguments on first access after
   * deserialization.
   */
  @transient
  private lazy val keyIndices: Set[Int] = fieldNames
    .zipWithIndex
    .collect { case (name, idx) if upsertKey.contains(name) => idx }
    .toSet

  @transient
  private lazy val nonKeyIndices = fieldNames.indices.filterNot(keyIndices)

  /**
   * One (serializer, field index) pair per field: key columns keep their own type, others get the
   * NULL type's serializer so the delete-to-null write clears them.
   */
  @transient
  private lazy val upsertWithDeleteToNullSerializers = fieldTypes
    .zipWithIndex
    .map { case (fType, i) => if (keyIndices(i)) fType else DataTypes.NULL }
    .map(_.getLogicalType)
    .map(this.serializerOf)
    .zipWithIndex
    .toVector

  /**
   * Log form: the generic row, then the update list and delete flag, comma-separated.
   */
  private def stringifyRowData(rowData: RowData, updateCols: String,
                               deleteFlag: Int): String = {
    Seq(
      String.valueOf(this.toGenericRowData(rowData)),
      s"_update_columns_='$updateCols'",
      s"_delete_flag_=$deleteFlag",
    )
      .mkString(", ")
  }

  override final def serialize(rowData: RowData,
                               preparedStmt: PreparedStatement): PreparedStatement = {
    // Evaluated before anything is bound, so an unsupported row kind throws while the statement is
    // untouched.
    val deleteFlag = getDeleteFlagValue(rowData.getRowKind)

    if (isUpsertWithDeleteToNull) {
      if (rowData.getRowKind == RowKind.DELETE) {
        // Returns from serialize here, so the base-class binding below is skipped; statement
        // parameters are 1-based, hence i + 1.
        return preparedStmt.tap { preparedStmt =>
          upsertWithDeleteToNullSerializers
            .foreach { case ((toExternal, i)) =>
              this.serialize(
                rowData = rowData,
                idxRowField = i,
                preparedStmt = preparedStmt,
                idxStmtParam = i + 1,
                fieldSerializer = toExternal
              )
            }
          preparedStmt.setString(updateColsIdx, "''")
          preparedStmt.setInt(deleteFlagIdx, deleteFlag)

          if (config.logRecordsOut) {
            val resolvedRowData = this.toGenericRowData(rowData)
            // Nulls non-key fields in the copy so the log shows what was bound.
            nonKeyIndices.foreach(resolvedRowData.setField(_, None.orNull))
            log.info(s"OUT: ${stringifyRowData(resolvedRowData, "''", deleteFlag)}")
          }
        }
      }
    }

    super.serialize(rowData, preparedStmt)
      .tap { preparedStmt =>
        // Resolved per row, so in ignore-null mode each row can send a different list.
        val updateCols = resolveUpdateColumns(rowData)
        preparedStmt.setString(updateColsIdx, updateCols)
        preparedStmt.setInt(deleteFlagIdx, deleteFlag)

        if (config.logRecordsOut) {
          log.info(s"OUT: ${stringifyRowData(rowData, updateCols, deleteFlag)}")
        }
      }
  }

  /**
   * INSERT and UPDATE_AFTER give 0, UPDATE_BEFORE gives 1, DELETE gives 1 or, with delete-to-null,
   * 0.
   */
  private def getDeleteFlagValue = (_: RowKind) match {
    case RowKind.INSERT => 0
    case RowKind.UPDATE_BEFORE => 1
    case RowKind.UPDATE_AFTER => 0
    case RowKind.DELETE => deleteFlagValueForDelete
    case other => throw new IllegalArgumentException(s"Invalid row kind: $other")
  }
}

object UpsertPartialRowSerializer {
  private def defaultOf(dataType: LogicalType): AnyRef = dataType.getTypeRoot match {
    case LogicalTypeRoot.BOOLEAN => java.lang.Boolean.FALSE
    case LogicalTypeRoot.BIGINT => java.lang.Long.valueOf(0)
    case LogicalTypeRoot.INTEGER => Integer.valueOf(0)
    case LogicalTypeRoot.SMALLINT => java.lang.Short.valueOf(0.toShort)
    case LogicalTypeRoot.TINYINT => java.lang.Byte.valueOf(0.toByte)
    case LogicalTypeRoot.DOUBLE => java.lang.Double.valueOf(0)
    case LogicalTypeRoot.FLOAT => java.lang.Float.valueOf(0)
    case LogicalTypeRoot.CHAR | LogicalTypeRoot.VARCHAR => ""
    case LogicalTypeRoot.BINARY | LogicalTypeRoot.VARBINARY => Array.emptyByteArray
    case LogicalTypeRoot.DECIMAL =>
      val decType = dataType.asInstanceOf[DecimalType]
      new BigDecimal(BigInteger.ZERO, decType.getScale)
    case LogicalTypeRoot.DATE => LocalDate.ofEpochDay(0)
    case LogicalTypeRoot.TIME_WITHOUT_TIME_ZONE => LocalTime.MIDNIGHT
    case LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE => LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC)
    case LogicalTypeRoot.TIMESTAMP_WITH_TIME_ZONE => LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC)
    case LogicalTypeRoot.TIMESTAMP_WITH_LOCAL_TIME_ZONE => new Timestamp(0)
    case LogicalTypeRoot.INTERVAL_YEAR_MONTH => java.lang.Integer.valueOf(0)
    case LogicalTypeRoot.INTERVAL_DAY_TIME => java.lang.Long.valueOf(0)
    case LogicalTypeRoot.ARRAY => Array.empty[AnyRef]
    case LogicalTypeRoot.MAP => Map.empty
    case LogicalTypeRoot.NULL => null
    case _ => throw new UnsupportedOperationException(s"No default value defined for type: $dataType")
  }
}
