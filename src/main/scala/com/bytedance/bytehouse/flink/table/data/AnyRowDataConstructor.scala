/*
 * Builds Flink GenericRowData rows of a given RowType from an arbitrary change record T.
 * Subclasses say how to pull insert and delete field lists from a record, how to unwrap a field to
 * its raw payload, and how to rewrap nested elements. The final overrides here coerce those
 * payloads into Flink's internal values. Record-level methods pick a RowKind and field list and
 * pass both to the inherited construct(kind, fields).
 */
package com.bytedance.bytehouse.flink.table.data

import com.bytedance.bytehouse.commons.Implicits._
import org.apache.flink.table.data._
import org.apache.flink.table.types.logical._
import org.apache.flink.types.RowKind

import java.sql.Timestamp
import java.time.{Duration, Instant, LocalDateTime, ZonedDateTime}
import scala.reflect.ClassTag

/**
 * T is contravariant, so a constructor for a wider record type fits where one for a narrower type
 * is expected; K is the raw map key type.
 */
abstract class AnyRowDataConstructor[-T, A, K: ClassTag](rowType: RowType) extends GenericRowDataConstructor[A, K](rowType) {
  protected def getInsertFields(data: T): Iterable[A]

  // An update's before image defaults to the delete image
  protected def getUpdateBeforeFields(data: T): Iterable[A] = getDeleteFields(data)

  // An update's after image defaults to the insert image
  protected def getUpdateAfterFields(data: T): Iterable[A] = getInsertFields(data)

  protected def getDeleteFields(data: T): Iterable[A]

  /**
   * Unwraps a field holder to the raw value every converter inspects; a null result marks the
   * field as SQL null.
   */
  protected def fieldPayloadOf(x: A): Any

  /**
   * Rewraps a raw array element or map value as A, so nested values reach the same converters.
   */
  protected def recursiveElementOf(elem: Any): A

  final override protected def isFieldValueNull(x: A): Boolean = Option(fieldPayloadOf(x)).isEmpty

  final override protected def constructBoolean(x: A): java.lang.Boolean = fieldPayloadOf(x).asInstanceOfBoolean

  final override protected def constructBigInt(x: A): java.lang.Long = fieldPayloadOf(x).asInstanceOfLong

  final override protected def constructInt(x: A): Integer = fieldPayloadOf(x).asInstanceOfInt

  final override protected def constructSmallInt(x: A): java.lang.Short = fieldPayloadOf(x).asInstanceOfShort

  final override protected def constructTinyInt(x: A): java.lang.Byte = fieldPayloadOf(x).asInstanceOfByte

  final override protected def constructDouble(x: A): java.lang.Double = fieldPayloadOf(x).asInstanceOfDouble

  final override protected def constructFloat(x: A): java.lang.Float = fieldPayloadOf(x).asInstanceOfFloat

  /**
   * Any non-null payload is accepted and rendered with toString, so the number 42 becomes "42".
   */
  final override protected def getVarChar(x: A): String = fieldPayloadOf(x).toString

  final override protected def constructVarBinary(x: A): Array[Byte] = fieldPayloadOf(x).asInstanceOfByteArray

  /**
   * Epoch day of the date, e.g. 1970-01-02 gives 1.
   */
  final override protected def constructDate(x: A): Integer = fieldPayloadOf(x).asInstanceOfLocalDate.toEpochDay.toInt

  /**
   * Milliseconds since midnight, e.g. 01:00 gives 3600000; parseUnix is passed on to
   * asInstanceOfLocalTime.
   */
  final override protected def constructTime(parseUnix: Long => Any)(x: A): Integer = fieldPayloadOf(x).asInstanceOfLocalTime(parseUnix).toMillisOfDay

  final override protected def constructTimestamp(parseUnix: Long => scala.util.Try[TimestampData])(x: A): TimestampData = {
    fieldPayloadOf(x) match {
      case data: TimestampData => data
      case data: LocalDateTime => TimestampData.fromLocalDateTime(data)
      // The zone is dropped and the wall-clock time kept, so 10:00+02:00 stays 10:00, unlike the
      // with-time-zone variant.
      case data: ZonedDateTime => TimestampData.fromLocalDateTime(data.toLocalDateTime)
      case data: Instant => TimestampData.fromInstant(data)
      case data: Timestamp => TimestampData.fromEpochMillis(data.getTime)
      // A parseUnix failure is rethrown with the raw epoch value in the message.
      case data: Long => parseUnix(data).getOrElseThrow(t => new IllegalArgumentException(s"Failed to parse Timestamp epoch value: $data", t))
      case chars: String => TimestampDataUtils.parse(chars).getOrElseThrow(t => new IllegalArgumentException(s"Failed to parse Timestamp value: $chars", t))
      case data => throw new IllegalArgumentException(s"Illegal Timestamp value: $data [${data.getClass.getName}]")
    }
  }

  /**
   * Only ZonedDateTime, Instant and String are accepted; e.g. 10:00+02:00 becomes 08:00 UTC, while
   * a LocalDateTime or Long throws.
   */
  final override protected def constructTimestampWithTimeZone(x: A): TimestampData = fieldPayloadOf(x) match {
    // The offset is applied, so the instant is kept.
    case data: ZonedDateTime => TimestampData.fromInstant(data.toInstant)
    case data: Instant => TimestampData.fromInstant(data)
    case chars: String => TimestampDataUtils.parseWithTimeZone(chars).getOrElseThrow(t => new IllegalArgumentException(s"Failed to parse value as Timestamp with time zone: $chars", t))
    case data => throw new IllegalArgumentException(s"Illegal value of Timestamp with time zone: $data")
  }

  final override protected def constructIntervalDayTime(x: A): Duration = fieldPayloadOf(x) match {
    case data: Duration => data
    // Longs are read by the overridable toIntervalDayTime, e.g. 90000 gives PT1M30S by default.
    case data: Long => toIntervalDayTime(data)
  }

  /**
   * Reads the number as milliseconds; a subclass whose source uses another unit overrides this.
   */
  protected def toIntervalDayTime(t: Long): Duration = Duration.ofMillis(t)

  final override protected def getBigDecimal(x: A, scale: Int): BigDecimal = fieldPayloadOf(x) match {
    // Flink DecimalData is unwrapped to its Java BigDecimal; other payloads go through
    // asInstanceOfBigDecimal.
    case data: DecimalData => BigDecimal(data.toBigDecimal)
    case data => data.asInstanceOfBigDecimal
  }

  /**
   * Left keeps ready-built Flink ArrayData; otherwise the payload is read as an iterable and each
   * element is rewrapped through recursiveElementOf.
   */
  final override protected def getArrayElements(xs: A): Either[ArrayData, Iterable[A]] = fieldPayloadOf(xs) match {
    case data: ArrayData => Left(data)
    case data => Right(data.asInstanceOfIterable[Any].map(recursiveElementOf))
  }

  /**
   * Same split as arrays: ready MapData goes Left, other payloads become key and rewrapped value
   * pairs.
   */
  final override protected def getMapEntries(xs: A): Either[MapData, Iterable[(K, A)]] = fieldPayloadOf(xs) match {
    case data: MapData => Left(data)
    case data => Right(data.asInstanceOfMap[K, Any].mapValues(recursiveElementOf))
  }

  /**
   * String roots turn the key's toString into StringData, numeric roots become boxed Java numbers,
   * e.g. key 7 under VARCHAR becomes "7"; roots such as BOOLEAN or DATE throw.
   */
  final override protected def constructMapKey(keyType: LogicalType)(x: K): AnyRef = keyType.getTypeRoot match {
    case LogicalTypeRoot.VARCHAR   => StringData.fromString(x.toString)
    case LogicalTypeRoot.CHAR      => StringData.fromString(x.toString)
    case LogicalTypeRoot.BIGINT    => x.asInstanceOfLong.asInstanceOf[java.lang.Long]
    case LogicalTypeRoot.INTEGER   => x.asInstanceOfInt.asInstanceOf[Integer]
    case LogicalTypeRoot.SMALLINT  => x.asInstanceOfShort.asInstanceOf[java.lang.Short]
    case LogicalTypeRoot.TINYINT   => x.asInstanceOfByte.asInstanceOf[java.lang.Byte]
    case LogicalTypeRoot.DOUBLE    => x.asInstanceOfDouble.asInstanceOf[java.lang.Double]
    case LogicalTypeRoot.FLOAT     => x.asInstanceOfFloat.asInstanceOf[java.lang.Float]
    case t => throw new IllegalArgumentException(s"Unsupported key type of Map: $t")
  }

  /**
   * Non-update entry point yielding a single INSERT row; subclasses may override it.
   */
  def construct(data: T): Array[GenericRowData] = Array(constructInsert(data))

  /**
   * Before image first, then after image, matching Flink's changelog order for an update.
   */
  def constructUpdate(data: T): Array[GenericRowData] = Array(constructUpdateBefore(data), constructUpdateAfter(data))

  final def constructInsert(data: T): GenericRowData = construct(RowKind.INSERT, getInsertFields(data))

  final def constructUpdateBefore(data: T): GenericRowData = construct(RowKind.UPDATE_BEFORE, getUpdateBeforeFields(data))

  final def constructUpdateAfter(data: T): GenericRowData = construct(RowKind.UPDATE_AFTER, getUpdateAfterFields(data))

  final def constructDelete(data: T): GenericRowData = construct(RowKind.DELETE, getDeleteFields(data))
}
