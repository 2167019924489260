/*
 * Builds a Flink row from a sequence of input fields. construct creates an empty row of the row
 * type's field count, asks getFieldIndex where each input field goes, and applies the converter
 * kept for that target column. converterOf builds those converters once from the row type's
 * children, mapping each type root to one of the abstract per-type hooks, recursing for array
 * elements and map values, and wrapping every converter in a null check. Subclasses say how rows
 * are created and set and how each kind of value is read from an input field.
 */
package com.bytedance.bytehouse.flink.table

import com.bytedance.bytehouse.flink.table.data.{TimeDataUtils, TimestampDataUtils}
import org.apache.flink.table.data._
import org.apache.flink.table.types.logical.utils.LogicalTypeChecks.getPrecision
import org.apache.flink.table.types.logical._
import org.apache.flink.types.RowKind

import java.time.Duration
import scala.collection.JavaConverters._
import scala.util.Try

/** Builds rows of `rowType` from input fields of type A, converting each value into Flink's internal
  * data format through the per-type hooks.
  *
  * @param rowType The data type of this row
  * @tparam A The type of one input field
  * @tparam K The type of keys in maps
  * @tparam R The type of produced rows
  */
abstract class AbstractRowDataConstructor[A, K, R <: RowData](rowType: RowType) extends Serializable {

  /**
   * Built from zipWithIndex, so fields a, b give a -> 0 and b -> 1; with duplicate names toMap
   * keeps the later index.
   */
  protected lazy val fieldNameToIndex: Map[String, Int] = rowType.getFieldNames.asScala.zipWithIndex.toMap

  protected def createRowData(rowKind: RowKind, numFields: Int): R

  protected def setRowField(rowData: R, i: Int, value: AnyRef): Unit

  /**
   * The i-th input field goes to field i by default; None skips the input field.
   */
  protected def getFieldIndex(i: Int, x: A): Option[Int] = Some(i)

  protected def isFieldValueNull(x: A): Boolean

  protected def constructBoolean(x: A): java.lang.Boolean

  protected def constructBigInt(x: A): java.lang.Long

  protected def constructInt(x: A): Integer

  protected def constructSmallInt(x: A): java.lang.Short

  protected def constructTinyInt(x: A): java.lang.Byte

  protected def constructDouble(x: A): java.lang.Double

  protected def constructFloat(x: A): java.lang.Float

  protected def getVarChar(x: A): String

  protected def constructVarBinary(x: A): Array[Byte]

  protected def constructDate(x: A): Integer

  protected def constructTime(parseUnix: Long => Any)(x: A): Integer

  protected def constructTimestamp(parseUnix: Long => Try[TimestampData])(x: A): TimestampData

  protected def constructTimestampWithTimeZone(x: A): TimestampData

  protected def constructIntervalDayTime(x: A): Duration

  protected def getBigDecimal(x: A, scale: Int): BigDecimal

  /**
   * Left is data already in internal form and is passed through unchanged; Right yields raw
   * elements that the element converter converts one by one.
   */
  protected def getArrayElements(xs: A): Either[ArrayData, Iterable[A]]

  /**
   * Left is data already in internal form and is passed through; Right yields raw key and value
   * pairs to be converted.
   */
  protected def getMapEntries(xs: A): Either[MapData, Iterable[(K, A)]]

  protected def constructMapKey(keyType: LogicalType)(x: K): AnyRef

  /**
   * Epoch numbers of TIME columns become a LocalTime by default.
   */
  protected def parseUnixTimeFunction(precision: Int): Long => Any = TimeDataUtils.parseAsUnixEpoch(precision)

  /**
   * Columns that no input field maps to keep whatever createRowData put there; a target index
   * outside the row type fails when its converter is looked up.
   */
  def construct(rowKind: RowKind, fields: Iterable[A]): R = {
    val rowData = createRowData(rowKind, rowType.getFieldCount)
    fields.zipWithIndex.foreach { case (x, i) =>
      // The converter is chosen by the target index j, not the input index i, so a remapped field
      // is converted with the type of the column it lands in.
      getFieldIndex(i, x).foreach(j => setRowField(rowData, j, fieldConverters(j)(x)))
    }
    rowData
  }

  /**
   * Being transient, this is not serialized with the constructor and is rebuilt on the first
   * construct call in each JVM, which is also when an unsupported column type throws.
   */
  @transient private lazy val fieldConverters: IndexedSeq[A => AnyRef] =
    rowType.getChildren.asScala.map(converterOf).toIndexedSeq

  /**
   * A null value gives null for every type; unsupported types such as ROW fail when the converter
   * is built.
   */
  private def converterOf(dataType: LogicalType): A => AnyRef = {
    val convert: A => AnyRef = dataType.getTypeRoot match {
      case LogicalTypeRoot.BOOLEAN => constructBoolean
      case LogicalTypeRoot.TINYINT => constructTinyInt
      case LogicalTypeRoot.SMALLINT => constructSmallInt
      // Flink keeps INTERVAL_YEAR_MONTH internally as an Int number of months, so it shares the
      // INTEGER hook.
      case LogicalTypeRoot.INTEGER | LogicalTypeRoot.INTERVAL_YEAR_MONTH => constructInt
      case LogicalTypeRoot.BIGINT => constructBigInt
      case LogicalTypeRoot.FLOAT => constructFloat
      case LogicalTypeRoot.DOUBLE => constructDouble
      // Flink's internal form of a string is StringData, so the hook's String is wrapped here.
      case LogicalTypeRoot.CHAR | LogicalTypeRoot.VARCHAR => x => StringData.fromString(getVarChar(x))
      case LogicalTypeRoot.BINARY | LogicalTypeRoot.VARBINARY => constructVarBinary
      case LogicalTypeRoot.DECIMAL =>
        val decimalType = dataType.asInstanceOf[DecimalType]
        val (precision, scale) = (decimalType.getPrecision, decimalType.getScale)
        // Precision and scale are read once when the converter is built.
        // DecimalData.fromBigDecimal returns null when the value does not fit the precision, e.g.
        // 12345.67 needs 7 digits and gives null for DECIMAL(5, 2).
        x => DecimalData.fromBigDecimal(getBigDecimal(x, scale).bigDecimal, precision, scale)
      case LogicalTypeRoot.DATE => constructDate
      // The precision comes from the column type, e.g. 3 for TIME(3), and picks the epoch parser
      // handed to the hook.
      case LogicalTypeRoot.TIME_WITHOUT_TIME_ZONE => constructTime(parseUnixTimeFunction(getPrecision(dataType)))
      case LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE | LogicalTypeRoot.TIMESTAMP_WITH_LOCAL_TIME_ZONE =>
        constructTimestamp(TimestampDataUtils.parseAsUnixEpoch(getPrecision(dataType)))
      case LogicalTypeRoot.TIMESTAMP_WITH_TIME_ZONE => constructTimestampWithTimeZone
      // Flink keeps a day-time interval as a Long of milliseconds, so a Duration of 1.5 seconds
      // becomes 1500.
      case LogicalTypeRoot.INTERVAL_DAY_TIME => x => java.lang.Long.valueOf(constructIntervalDayTime(x).toMillis)
      case LogicalTypeRoot.ARRAY =>
        val convertElement = converterOf(dataType.asInstanceOf[ArrayType].getElementType)
        // Null elements become null through the element converter's own null check.
        x => getArrayElements(x).fold(identity, xs => new GenericArrayData(xs.map(convertElement).toArray[AnyRef]))
      case LogicalTypeRoot.MAP =>
        val mapType = dataType.asInstanceOf[MapType]
        val convertKey = constructMapKey(mapType.getKeyType) _
        val convertValue = converterOf(mapType.getValueType)
        // Keys go through constructMapKey without the null check; two entries whose keys convert
        // to equal values collapse, and toMap keeps the later one.
        x => getMapEntries(x).fold(identity, entries =>
          new GenericMapData(entries.map { case (k, v) => convertKey(k) -> convertValue(v) }.toMap.asJava))
      case LogicalTypeRoot.NULL => _ => null
      case _ => throw new UnsupportedOperationException(s"Unsupported data type: $dataType")
    }
    // The null check comes first, so the hooks only ever see inputs that isFieldValueNull rejects
    // as null.
    x => if (isFieldValueNull(x)) null else convert(x)
  }
}
