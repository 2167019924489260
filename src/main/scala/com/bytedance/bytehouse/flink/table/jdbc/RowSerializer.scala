/*
 * Binds the fields of a Flink RowData to the parameters of a JDBC prepared statement. serializerOf
 * picks one RowFieldSerializerLike per field type, and these are built lazily once per JVM.
 * serialize walks the fields, binds SQL NULL for null ones and hands the rest to their serializer
 * with parameter index field + 1. Timestamps are first shifted by the optional offset; DATE and
 * TIMESTAMP values are then pinned to ClickHouse's bounds while clampDateAndDateTime stays true.
 * The implicit connection is used only to create JDBC arrays, named through the subclass's nameOf.
 */
package com.bytedance.bytehouse.flink.table.jdbc

import com.bytedance.bytehouse.ByteHouseConstants.{DateTime64MaxTimestamp, DateTime64MinTimestamp}
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.{CallByLambdaOperable0, DateUtils}
import com.bytedance.bytehouse.flink.table.data.RowDataUtils
import com.bytedance.bytehouse.flink.table.jdbc.JdbcStatementRowAssigner._
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer.RowFieldSerializerLike
import com.bytedance.bytehouse.flink.table.util.RowFieldGetter
import com.bytedance.bytehouse.jdbc.LazyConnection
import org.apache.flink.table.data.conversion.DataStructureConverters
import org.apache.flink.table.data.{GenericRowData, RowData}
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.LogicalTypeRoot._
import org.apache.flink.table.types.logical.utils.LogicalTypeChecks.getPrecision
import org.apache.flink.table.types.logical.{ArrayType, DecimalType, LogicalType}
import org.apache.flink.table.types.utils.TypeConversions.fromLogicalToDataType

import java.sql.{PreparedStatement, Timestamp, Types}

/**
 * Binds the fields of a row, in order, to the parameters of a prepared statement.
 *
 * @param timestampOffsetMillis Added to every TIMESTAMP value
 * @param conn                  Creates the JDBC arrays of ARRAY fields
 */
abstract class RowSerializer(
  fieldNames: Array[String],
  fieldTypes: Array[DataType],
  timestampOffsetMillis: Option[Long]
)(implicit conn: CallByLambdaOperable0[LazyConnection]) extends Serializable {

  protected val fieldLength: Int = fieldNames.length

  /**
   * Pins DATE and TIMESTAMP values into the range ClickHouse can store.
   */
  protected val clampDateAndDateTime: Boolean = true

  /**
   * The database's name of a type, used for the elements of arrays.
   */
  protected def nameOf(dataType: LogicalType): String

  /**
   * Transient, so it is rebuilt on first use after deserialization; an unsupported field type
   * throws at that point, not when the serializer is constructed.
   */
  @transient private lazy val fieldSerializers = fieldTypes.map(t => serializerOf(t.getLogicalType))

  /**
   * The converter is opened with this class's loader before it is first used; tap returns the
   * opened converter.
   */
  @transient private lazy val rowRowConverter =
    RowDataUtils.createRowRowConverter(fieldNames, fieldTypes).tap(_.open(getClass.getClassLoader))

  def serializerOf(dataType: LogicalType): RowFieldSerializerLike = dataType.getTypeRoot match {
    case BOOLEAN => assignBoolean(_, _, _, _)
    case TINYINT => assignByte(_, _, _, _)
    case SMALLINT => assignShort(_, _, _, _)
    case INTEGER | INTERVAL_YEAR_MONTH => assignInt(_, _, _, _)
    // Flink keeps a day-time interval as a Long of milliseconds, so it is bound like BIGINT.
    case BIGINT | INTERVAL_DAY_TIME => assignLong(_, _, _, _)
    case FLOAT => assignFloat(_, _, _, _)
    case DOUBLE => assignDouble(_, _, _, _)
    case CHAR | VARCHAR => assignString(_, _, _, _)
    case BINARY | VARBINARY => assignBytes(_, _, _, _)
    case DECIMAL =>
      val decimalType = dataType.asInstanceOf[DecimalType]
      // Precision and scale are read once here, not for every row.
      assignBigDecimal(_, _, _, _, decimalType.getPrecision, decimalType.getScale)
    case DATE => (stmt, idxStmtParam, rowData, idxRowField) =>
      val epochDays = rowData.getInt(idxRowField)
      stmt.setDate(idxStmtParam, DateUtils.epochDaysToSqlDate(
        if (clampDateAndDateTime) DateUtils.clampToClickHouseBounds(epochDays) else epochDays))
    case TIME_WITHOUT_TIME_ZONE => assignTime(_, _, _, _)
    case TIMESTAMP_WITHOUT_TIME_ZONE | TIMESTAMP_WITH_LOCAL_TIME_ZONE =>
      val precision = getPrecision(dataType)
      val getTimestamp: (RowData, Int) => Timestamp =
        // The choice decides whether the value's wall-clock fields or its instant are bound, and
        // it is made once per column.
        if (dataType.getTypeRoot == TIMESTAMP_WITHOUT_TIME_ZONE) RowFieldGetter.getTimestamp(_, _, precision)
        else RowFieldGetter.getTimestampWithLocalTimeZone(_, _, precision)
      (stmt, idxStmtParam, rowData, idxRowField) =>
        // The timestamp is shifted and then clamped by toDateTime before binding.
        stmt.setTimestamp(idxStmtParam, toDateTime(getTimestamp(rowData, idxRowField)))
    case ARRAY =>
      val elemType = dataType.asInstanceOf[ArrayType].getElementType
      // This converter turns Flink's ArrayData into an external Java array and is opened once when
      // the serializer is built.
      val converter = DataStructureConverters.getConverter(fromLogicalToDataType(dataType)).tap(_.open(getClass.getClassLoader))
      (stmt, idxStmtParam, rowData, idxRowField) =>
        val external = converter.toExternalOrNull(rowData.getArray(idxRowField))
        // The external array can be a primitive one such as int[], which cannot be cast to
        // Array[AnyRef]; reflective get boxes each element.
        val elems = Array.tabulate[AnyRef](java.lang.reflect.Array.getLength(external))(java.lang.reflect.Array.get(external, _))
        // The JDBC array is created on the connection, with the element type named by nameOf.
        stmt.setArray(idxStmtParam, conn.op(_ => ())(c => c().createArrayOf(nameOf(elemType), elems)))
    case MAP =>
      val converter = DataStructureConverters.getConverter(fromLogicalToDataType(dataType)).tap(_.open(getClass.getClassLoader))
      (stmt, idxStmtParam, rowData, idxRowField) =>
        // The map is bound through setObject in its external Java form.
        stmt.setObject(idxStmtParam, converter.toExternalOrNull(rowData.getMap(idxRowField)))
    case NULL => (stmt, idxStmtParam, _, _) => stmt.setNull(idxStmtParam, Types.NULL)
    case _ => throw new UnsupportedOperationException(s"Unsupported data type: $dataType")
  }

  /**
   * Example: an offset of 3600000 moves 10:00 to 11:00; with clamping on, a result before or after
   * the DateTime64 bounds is replaced by that bound.
   */
  private def toDateTime(timestamp: Timestamp): Timestamp = {
    val shifted = timestampOffsetMillis.fold(timestamp)(offset => Timestamp.from(timestamp.toInstant.plusMillis(offset)))
    if (!clampDateAndDateTime) shifted
    else if (shifted.before(DateTime64MinTimestamp)) DateTime64MinTimestamp
    else if (shifted.after(DateTime64MaxTimestamp)) DateTime64MaxTimestamp
    else shifted
  }

  /**
   * A copy of the row in GenericRowData form, e.g. for logging.
   */
  def toGenericRowData(rowData: RowData): GenericRowData =
    // Going out to the external form and back yields a new GenericRowData holding the same values.
    rowRowConverter.toInternal(rowRowConverter.toExternal(rowData)).asInstanceOf[GenericRowData]

  /**
   * A null field binds SQL NULL; any other value is bound by the field serializer.
   */
  protected def serialize(
    rowData: RowData,
    idxRowField: Int,
    preparedStmt: PreparedStatement,
    idxStmtParam: Int,
    fieldSerializer: RowFieldSerializerLike
  ): Unit =
    // Because nulls are caught here, a field serializer only ever reads fields that are not null.
    if (rowData.isNullAt(idxRowField)) preparedStmt.setNull(idxStmtParam, Types.NULL)
    else fieldSerializer(preparedStmt, idxStmtParam, rowData, idxRowField)

  /**
   * Field i is bound to parameter i + 1.
   */
  def serialize(rowData: RowData, preparedStmt: PreparedStatement): PreparedStatement = {
    // Row fields are counted from 0 and JDBC parameters from 1, hence the i + 1.
    fieldSerializers.indices.foreach(i => serialize(rowData, i, preparedStmt, i + 1, fieldSerializers(i)))
    preparedStmt
  }
}

object RowSerializer {

  /**
   * Binds field idxRowField of a row to parameter idxStmtParam of a statement.
   */
  trait RowFieldSerializerLike extends Serializable {
    def apply(preparedStmt: PreparedStatement, idxStmtParam: Int, rowData: RowData, idxRowField: Int): Unit
  }
}
