/*
 * Checks four type adapters against tables of expected results: ClickHouse names to Flink
 * DataTypes, Flink DataTypes to ClickHouse names, MySQL names to ClickHouse names, and Canal CDC
 * names to Flink DataTypes. It also checks enum mapping extraction from a ClickHouse schema. Each
 * test runs its pairs through assertAdapts and then asserts which inputs throw.
 */
package com.bytedance.bytehouse.flink.table.catalog

import com.bytedance.bytehouse.flink.table.cdc.canal.CanalCdcToFlinkTableDataTypeAdapter
import com.bytedance.bytehouse.flink.table.catalog.Implicits.BasicTableSchemaOps
import com.bytedance.bytehouse.mysql.MySqlToClickHouseDataTypeAdapter
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.apache.flink.table.api.DataTypes._
import org.apache.flink.table.types.DataType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TypeAdaptersTest {

  /**
   * Applies adapt to every pair and compares the result with the expected value, using the input
   * as the failure message so that a broken case names itself.
   */
  private def assertAdapts[T, U](adapt: T => U, cases: (T, U)*): Unit =
    cases.foreach { case (from, to) => assertEquals(to, adapt(from), s"$from") }

  @Test
  def clickHouseToFlink(): Unit = {
    // Unsigned types widen by one step (UInt8 to SMALLINT, UInt32 to BIGINT), and UInt64 needs
    // DECIMAL(20, 0). Wrappers such as Nullable and LowCardinality are dropped, and Decimal(50,
    // 2), above Flink's DECIMAL precision limit of 38, falls back to STRING.
    assertAdapts[String, DataType](ClickHouseToFlinkTableDataTypeAdapter.adapt,
      "String" -> STRING(), "VARCHAR(10)" -> VARCHAR(10), "FixedString(3)" -> CHAR(3), "Binary(4)" -> BINARY(4),
      "Bool" -> BOOLEAN(), "Int8" -> TINYINT(), "UInt8" -> SMALLINT(), "UInt32" -> BIGINT(),
      "UInt64" -> DECIMAL(20, 0), "Int128" -> STRING(), "Float32" -> FLOAT(), "Float64" -> DOUBLE(),
      "Decimal(10, 2)" -> DECIMAL(10, 2), "Decimal(50, 2)" -> STRING(), "Decimal64(4)" -> DECIMAL(18, 4),
      "Date" -> DATE(), "DateTime('UTC')" -> TIMESTAMP(0), "DateTime64(3, 'UTC')" -> TIMESTAMP(3),
      "Array(Nullable(Int32))" -> ARRAY(INT()), "Map(String, UInt8)" -> MAP(STRING(), SMALLINT()),
      "LowCardinality(String)" -> STRING(), "Nullable(Int16)" -> SMALLINT(), "Enum8('a' = 1)" -> STRING(),
      "IPv4" -> BIGINT(), "Nothing" -> NULL())
    // Unlike Decimal(50, 2), a precision of 80 is rejected outright rather than mapped to STRING.
    assertThrows(classOf[IllegalArgumentException], () => ClickHouseToFlinkTableDataTypeAdapter.adapt("Decimal(80, 2)"))
    assertThrows(classOf[IllegalArgumentException], () => ClickHouseToFlinkTableDataTypeAdapter.adapt("Tuple(Int8)"))
  }

  @Test
  def enumMappingsTakeNegativeValues(): Unit =
    // Only the Enum8 column appears in the result, keyed by column name, and its negative value -1
    // is kept as a key.
    assertEquals(Map("e" -> Map(-1 -> "a", 2 -> "b")),
      BasicTableSchema("e" -> "Enum8('a' = -1, 'b' = 2)", "s" -> "String").extractEnumMappings)

  @Test
  def flinkToClickHouse(): Unit = {
    // Nullability decides the wrapper: STRING() is nullable by default and becomes
    // Nullable(String), while notNull types come out bare. DECIMAL(20, 0) maps back to UInt64, the
    // reverse of the ClickHouse-to-Flink case.
    assertAdapts[DataType, String](FlinkToClickHouseDataTypeAdapter.adapt,
      BOOLEAN().notNull() -> "Boolean", STRING() -> "Nullable(String)", CHAR(3).notNull() -> "FixedString(3)",
      BYTES().notNull() -> "String", SMALLINT().notNull() -> "Int16", INTERVAL(DAY()).notNull() -> "Int64",
      DECIMAL(20, 0).notNull() -> "UInt64", DECIMAL(10, 2).notNull() -> "Decimal(10, 2)", DATE().notNull() -> "Date",
      TIMESTAMP(0).notNull() -> "DateTime", TIMESTAMP_LTZ(3).notNull() -> "DateTime64(3)",
      ARRAY(INT().notNull()).notNull() -> "Array(Int32)", MAP(STRING().notNull(), INT()).notNull() -> "Map(String, Nullable(Int32))")
    assertThrows(classOf[UnsupportedOperationException], () => FlinkToClickHouseDataTypeAdapter.adapt(ROW(FIELD("a", INT()))))
  }

  @Test
  def mySqlToClickHouse(): Unit = {
    // BIT(10) becomes Binary(2) because ten bits round up to two bytes, while BIT(1) is a Boolean.
    // Unsigned MySQL types keep an unsigned ClickHouse counterpart.
    assertAdapts[String, String](MySqlToClickHouseDataTypeAdapter.adapt,
      "VARCHAR(20)" -> "String", "CHAR(3)" -> "FixedString(3)", "BLOB" -> "String", "BINARY(4)" -> "FixedString(4)",
      "BIT(1)" -> "Boolean", "BIT(10)" -> "Binary(2)", "TINYINT UNSIGNED" -> "UInt8", "INT(11)" -> "Int32",
      "BIGINT UNSIGNED" -> "UInt64", "DOUBLE" -> "Float64", "DECIMAL(10,2)" -> "Decimal(10, 2)",
      "DATE" -> "Date", "DATETIME(3)" -> "DateTime64(3)", "YEAR" -> "UInt16", "ENUM('a','b')" -> "Enum('a','b')")
    assertThrows(classOf[UnsupportedOperationException], () => MySqlToClickHouseDataTypeAdapter.adapt("GEOMETRY"))
  }

  @Test
  def canalToFlink(): Unit = {
    // Here unsigned types widen instead, as Flink has no unsigned integers. A BINARY without a
    // length reads as BINARY(1).
    assertAdapts[String, DataType](CanalCdcToFlinkTableDataTypeAdapter.adapt,
      "VARCHAR(20)" -> VARCHAR(20), "CHAR(3)" -> CHAR(3), "BLOB" -> VARBINARY(Integer.MAX_VALUE), "BINARY" -> BINARY(1),
      "BIT(1)" -> BOOLEAN(), "BIT(10)" -> BINARY(2), "TINYINT UNSIGNED" -> SMALLINT(), "INT UNSIGNED" -> BIGINT(),
      "BIGINT UNSIGNED" -> DECIMAL(20, 0), "FLOAT" -> FLOAT(), "DECIMAL(10,2)" -> DECIMAL(10, 2),
      "TIME(3)" -> TIME(3), "DATETIME(3)" -> TIMESTAMP(3), "YEAR" -> SMALLINT(), "JSON" -> STRING())
    assertThrows(classOf[UnsupportedOperationException], () => CanalCdcToFlinkTableDataTypeAdapter.adapt("GEOMETRY"))
  }
}
