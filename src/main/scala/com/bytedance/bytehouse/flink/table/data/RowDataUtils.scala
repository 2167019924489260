/*
 * Utilities for Flink `RowData`: hashing a `GenericRowData`'s fields with XXH3, building a
 * `RowRowConverter` from parallel name and type arrays, reading raw fields, and creating typed
 * field getters keyed on the logical type root. `fieldGetterOf` resolves a field name to its
 * position and delegates to `createFieldGetter`. Each getter captures its index, and any precision
 * or scale, when it is created, so reading a row does no type inspection.
 */
package com.bytedance.bytehouse.flink.table.data

import net.openhft.hashing.LongHashFunction
import org.apache.flink.table.api.DataTypes.{FIELD, ROW}
import org.apache.flink.table.data.conversion.RowRowConverter
import org.apache.flink.table.data.{GenericRowData, RowData}
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.LogicalTypeRoot._
import org.apache.flink.table.types.logical.{DecimalType, LogicalType}
import org.apache.flink.table.types.logical.utils.LogicalTypeChecks
import com.bytedance.bytehouse.flink.table.util.RowFieldGetter

object RowDataUtils {

  // Hashes each field's string form, then hashes the resulting array of hashes.
  def getFieldsHashCode(rowData: GenericRowData): Long = {
    // A null field hashes to 0.
    val fieldValues = Array.tabulate[AnyRef](rowData.getArity) { rowData.getField }
    // Fields are hashed in position order, so swapping two field values changes the result.
    xxh3HashFunc.hashLongs(
      fieldValues.map { v: AnyRef => if (v == null) 0L else xxh3HashFunc.hashBytes(v.toString.getBytes) }
    )
  }

  @transient
  private lazy val xxh3HashFunc = LongHashFunction.xx3()

  def createRowRowConverter(fieldNames: Array[String], fieldTypes: Array[DataType]):
  RowRowConverter = {
    // For example, 3 names with 2 types fail here with `IllegalArgumentException`.
    require(
      fieldNames.length == fieldTypes.length,
      s"Mismatching numbers of field names (${fieldNames.length}) " +
        s"and number of field types (${fieldTypes.length})"
    )
    // Names and types are paired by position into one `ROW` type.
    val fields = fieldNames.zip(fieldTypes)
      .map { case (fName, fType) => FIELD(fName, fType) }
    RowRowConverter.create(ROW(fields: _*))
  }

  /**
   * Value class: with `RowDataUtils._` imported, `row.getGenericField(pos)` works on any
   * `RowData`.
   */
  implicit class RowDataOps(private val rowData: RowData) extends AnyVal {
    def getGenericField(pos: Int): AnyRef = {
      rowData match {
        case rd: GenericRowData => rd.getField(pos)
        // The wrapped row must itself be a `GenericRowData`, or the cast throws
        // `ClassCastException`.
        case rd: RichRowData => rd.rowData.asInstanceOf[GenericRowData].getField(pos)
        case v =>
          throw new ClassCastException(s"Failed to cast '${v.getClass}' to GenericRowData")
      }
    }
  }

  def fieldGetterOf(targetFieldName: String, fromFieldNames: Array[String],
                    fromFieldTypes: Array[LogicalType]): RowData.FieldGetter = {
    // `indexOf` is case-sensitive and returns the first match when names repeat.
    val i = fromFieldNames.indexOf(targetFieldName)
    if (i < 0) {
      throw new IllegalArgumentException(
        s"Field '$targetFieldName' is not found in table schema ${fromFieldNames.mkString("{", ", ", "}")}")
    }
    // For names {id, name} and target "name", i = 1, so the getter reads position 1 using the
    // second type.
    createFieldGetter(fromFieldTypes(i), i)
  }

  def createFieldGetter(fieldType: LogicalType, i: Int): RowData.FieldGetter = {
    fieldType.getTypeRoot match {
      case CHAR | VARCHAR => row: RowData => RowFieldGetter.getString(row, i)
      case BOOLEAN => row: RowData => RowFieldGetter.getBoolean(row, i)
      case BINARY | VARBINARY => row: RowData => RowFieldGetter.getBytes(row, i)
      case DECIMAL =>
        val typeInfo = fieldType.asInstanceOf[DecimalType]
        val precision = typeInfo.getPrecision
        val scale = typeInfo.getScale
        row: RowData => RowFieldGetter.getBigDecimal(row, i, precision, scale)
      case TINYINT => row: RowData => RowFieldGetter.getByte(row, i)
      case SMALLINT => row: RowData => RowFieldGetter.getShort(row, i)
      case INTEGER => row: RowData => RowFieldGetter.getInt(row, i)
      // Interval types reuse the matching integer getters, since Flink stores day-time intervals
      // as long and year-month intervals as int.
      case BIGINT | INTERVAL_DAY_TIME => row: RowData => RowFieldGetter.getLong(row, i)
      case FLOAT => row: RowData => RowFieldGetter.getFloat(row, i)
      case DOUBLE => row: RowData => RowFieldGetter.getDouble(row, i)
      case DATE => row: RowData => RowFieldGetter.getDate(row, i)
      case TIME_WITHOUT_TIME_ZONE | INTERVAL_YEAR_MONTH => row: RowData => RowFieldGetter.getInt(row, i)
      case TIMESTAMP_WITHOUT_TIME_ZONE | TIMESTAMP_WITH_LOCAL_TIME_ZONE =>
        val precision = LogicalTypeChecks.getPrecision(fieldType)
        row: RowData => RowFieldGetter.getTimestamp(row, i, precision)
      // Arrays and maps bypass `RowFieldGetter` and return Flink's own `ArrayData` or `MapData`.
      case ARRAY => row: RowData => row.getArray(i)
      case MAP => row: RowData => row.getMap(i)
      // Unmatched roots, such as ROW, fail once here when the getter is created, not on each row.
      case _ =>
        throw new UnsupportedOperationException(s"Unsupported data type: $fieldType")
    }
  }
}
