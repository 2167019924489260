/*
 * Checks the three RowData constructors, which build Flink rows from plain values given by name,
 * by position or as a sequence, converting each value to Flink's internal form for its declared
 * type. A shared sixteen-column fixture covers every row kind. Further tests cover coercion from
 * other value kinds, zoned timestamps, the RowDataUtils field getter and hash code, and a
 * validator after serialization.
 */
package com.bytedance.bytehouse.flink.table.data

import org.apache.flink.table.api.DataTypes._
import org.apache.flink.table.data._
import org.apache.flink.table.types.logical.LocalZonedTimestampType
import org.apache.flink.types.RowKind
import org.apache.flink.util.InstantiationUtil
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.time.{LocalDate, LocalDateTime, LocalTime, ZoneOffset, ZonedDateTime}
import scala.collection.JavaConverters._

class RowDataConstructorsTest {

  /**
   * Names, types and values line up by index, and the last column carries null to check that null
   * passes through unchanged.
   */
  private val names = Array("b", "i8", "i16", "i32", "i64", "f", "d", "s", "bin", "dec", "date", "time", "ts", "arr", "map", "n")
  private val types = Array(BOOLEAN(), TINYINT(), SMALLINT(), INT(), BIGINT(), FLOAT(), DOUBLE(), STRING(), BYTES(),
    DECIMAL(10, 2), DATE(), TIME(3), TIMESTAMP(3), ARRAY(INT()), MAP(STRING(), INT()), STRING())
  private val ts = LocalDateTime.of(2020, 1, 2, 3, 4, 5)
  private val values: Seq[AnyRef] = Seq(true, 1.toByte, 2.toShort, 3, 4L, 1.5f, 2.5d, "x", Array[Byte](7), BigDecimal("12.34"),
    LocalDate.of(2020, 1, 2), LocalTime.of(1, 0), ts, java.util.Arrays.asList(1, 2), Map("k" -> 1), null).map(_.asInstanceOf[AnyRef])

  private def rowOf(kind: RowKind, fields: Any*) = GenericRowData.ofKind(kind, fields.map(_.asInstanceOf[AnyRef]): _*)

  /**
   * These are the internal forms the fixture must become: StringData for text, DecimalData of
   * precision 10 and scale 2, and the date as its epoch-day int. TIME(3) 01:00 becomes 3600000
   * milliseconds of the day, and the list and Scala map become GenericArrayData and GenericMapData
   * with StringData keys.
   */
  private def expected(kind: RowKind): GenericRowData =
    rowOf(kind, true, 1.toByte, 2.toShort, 3, 4L, 1.5f, 2.5d, StringData.fromString("x"), Array[Byte](7),
      DecimalData.fromBigDecimal(new java.math.BigDecimal("12.34"), 10, 2), LocalDate.of(2020, 1, 2).toEpochDay.toInt,
      3600000, TimestampData.fromLocalDateTime(ts), new GenericArrayData(Array[AnyRef](Int.box(1), Int.box(2))),
      new GenericMapData(Map[AnyRef, AnyRef](StringData.fromString("k") -> Integer.valueOf(1)).asJava), null)

  @Test
  def constructorsBuildRowsOfEveryKind(): Unit = {
    val named = NamedRowDataConstructor(names, types)
    val byName = names.zip(values).toMap.asJava
    // construct and constructUpdate return a collection, here holding a single row, while
    // constructDelete returns the row itself.
    assertArrayEquals(Array[AnyRef](expected(RowKind.INSERT)), named.construct(byName).toArray[AnyRef])
    assertArrayEquals(Array[AnyRef](expected(RowKind.UPDATE_AFTER)), named.constructUpdate(byName).toArray[AnyRef])
    assertEquals(expected(RowKind.DELETE), named.constructDelete(byName))
    // names outside the row type are skipped, and absent ones stay null
    assertEquals(rowOf(RowKind.INSERT, Seq.fill(16)(null): _*),
      named.constructInsert(Map[String, AnyRef]("other" -> "v").asJava))

    val ordered = OrderedRowDataConstructor(types)
    assertEquals(expected(RowKind.UPDATE_BEFORE), ordered.constructUpdateBefore(values.toArray))
    assertArrayEquals(Array[AnyRef](expected(RowKind.UPDATE_AFTER)), ordered.constructUpdate(values.toArray).toArray[AnyRef])

    val sequenced = SequencedRowDataConstructor(names, types)
    assertArrayEquals(Array[AnyRef](expected(RowKind.UPDATE_AFTER)), sequenced.constructUpdate(values).toArray[AnyRef])
    assertEquals(expected(RowKind.INSERT), sequenced.construct(RowKind.INSERT, values.asJava))
  }

  @Test
  def valuesAreCoercedFromOtherKinds(): Unit = {
    val ordered = OrderedRowDataConstructor(Array(BIGINT(), DATE(), DATE(), TIME(0), TIMESTAMP(3), TIMESTAMP(0), TIMESTAMP(3),
      DECIMAL(20, 0), BYTES(), ARRAY(STRING())))
    val row = ordered.constructInsert(Array[Any](7, "2020-01-02", java.sql.Date.valueOf("2020-01-02"), 3600,
      1577934245000L, 1577934245L, "2020-01-02 03:04:05", new java.math.BigInteger("18446744073709551615"),
      java.nio.ByteBuffer.wrap(Array[Byte](1)), Array("a")))
    val day = LocalDate.of(2020, 1, 2).toEpochDay.toInt
    val epoch = TimestampData.fromEpochMillis(1577934245000L)
    // TIME(0) 3600 seconds becomes 3600000 milliseconds. For TIMESTAMP(0), 1577934245 seconds
    // gives the same TimestampData as 1577934245000 milliseconds. The 20-digit BigInteger fits
    // DECIMAL(20, 0) exactly.
    assertEquals(rowOf(RowKind.INSERT, 7L, day, day, 3600000, epoch, epoch, TimestampData.fromLocalDateTime(ts),
      DecimalData.fromBigDecimal(new java.math.BigDecimal("18446744073709551615"), 20, 0), Array[Byte](1),
      new GenericArrayData(Array[AnyRef](StringData.fromString("a")))), row)
    // a value that does not fit its type is rejected
    assertThrows(classOf[IllegalArgumentException], () => OrderedRowDataConstructor(Array(TINYINT())).constructInsert(Array(300)))
  }

  @Test
  def zonedTimestampsAndNullFields(): Unit = {
    val zoned = ZonedDateTime.of(ts, ZoneOffset.ofHours(2))
    // 03:04:05 at +02:00 is stored as the instant 01:04:05 UTC, not as the local wall time.
    assertEquals(rowOf(RowKind.INSERT, TimestampData.fromInstant(zoned.toInstant)),
      OrderedRowDataConstructor(Array(TIMESTAMP_WITH_TIME_ZONE(3))).constructInsert(Array(zoned)))
    // For a LocalZonedTimestampType field, the getter hands back a java.sql.Timestamp built from
    // the stored local date-time.
    assertEquals(java.sql.Timestamp.valueOf(ts), RowDataUtils.createFieldGetter(new LocalZonedTimestampType(3), 0)
      .getFieldOrNull(rowOf(RowKind.INSERT, TimestampData.fromLocalDateTime(ts))))
    // A null field and the text "null" must hash differently, so rows that differ only there do
    // not collide.
    assertNotEquals(RowDataUtils.getFieldsHashCode(rowOf(RowKind.INSERT, null)),
      RowDataUtils.getFieldsHashCode(rowOf(RowKind.INSERT, StringData.fromString("null"))))
  }

  @Test
  def validatorChecksMultisetsAndDecimalDigitsAfterShipping(): Unit = {
    // clone serializes and then deserializes the validator, so the checks run on a copy that has
    // made a Java serialization round trip.
    val validator = InstantiationUtil.clone(new RowDataValidator(Array("m", "d"), Array(MULTISET(STRING()), DECIMAL(5, 2)), false, false))
    // A multiset is stored as a map from element to count, here "a" twice.
    val multiset = new GenericMapData(Map[AnyRef, AnyRef](StringData.fromString("a") -> Int.box(2)).asJava)
    def row(dec: String) = rowOf(RowKind.INSERT, multiset, DecimalData.fromBigDecimal(new java.math.BigDecimal(dec), 5, 1))
    // 123.4 has three integer digits, the most DECIMAL(5, 2) allows (precision 5 minus scale 2).
    assertTrue(validator.isValid(row("123.4")))
    // four integer digits do not fit DECIMAL(5, 2)
    assertFalse(validator.isValid(row("1234.5")))
  }
}
