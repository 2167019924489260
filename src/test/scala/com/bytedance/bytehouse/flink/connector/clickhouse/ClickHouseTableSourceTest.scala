/*
 * Tests the ClickHouse table source end to end against a local server. Each test first checks that
 * a server is there, then creates and fills a 300-row ClickHouse table with one column per listed
 * type. It then declares a matching Flink table with the clickhouse connector and runs a batch
 * query through it. The tests check that every row arrives exactly once with correctly converted
 * values, that filter and ordering options shape the scan, and that a bad port makes the scan
 * fail.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.LocalClickHouse
import com.bytedance.bytehouse.flink.table.catalog.ClickHouseToFlinkTableDataTypeAdapter
import org.apache.flink.table.api.{EnvironmentSettings, TableEnvironment}
import org.apache.flink.types.Row
import org.apache.flink.util.ExceptionUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._
import scala.util.Using

class ClickHouseTableSourceTest {

  /**
   * The database is reused across runs; the table inside it is dropped and rebuilt by `table`.
   */
  private val db = "test_clickhouse_table_source_test"

  /** Name, ClickHouse type (the Flink type is what the type adapter maps it to), value of row n. */
  private val columns = Seq(
    ("id", "Int64", "number"), ("s", "String", "toString(number)"), ("fs", "FixedString(3)", "'abc'"),
    ("i8", "Int8", "number % 100"), ("u8", "UInt8", "number % 200"), ("i16", "Int16", "-number"),
    ("u16", "UInt16", "number"), ("i32", "Int32", "number * 1000"), ("u32", "UInt32", "number"),
    ("u64", "UInt64", "number * 1000000000000"), ("f32", "Float32", "number + 0.5"), ("f64", "Float64", "number / 4"),
    ("dcm", "Decimal(10, 2)", "number / 4"), ("d", "Date", "toDate('2020-01-01') + number"),
    ("dt", "DateTime", "toDateTime('2020-01-01 00:00:00') + number"), ("arr", "Array(Int32)", "[toInt32(number), -1]"),
    ("e", "Enum8('a' = 1, 'b' = 2)", "if(number % 2 = 0, 'a', 'b')"), ("n", "Nullable(Int32)", "if(number % 2 = 0, NULL, number)"),
    ("uuid", "UUID", "toUUID('61f0c404-5cb3-11e7-907b-a6006ad3dba0')"))

  /**
   * Lazy, so the drop, create and insert run at most once per test instance, and only after
   * `select` has checked for a server. Each column is filled from its SQL expression over
   * `system.numbers`, so row n has id n.
   */
  private lazy val table: Unit = LocalClickHouse.execute(s"CREATE DATABASE IF NOT EXISTS $db", s"DROP TABLE IF EXISTS $db.t",
    s"CREATE TABLE $db.t (${columns.map(c => s"${c._1} ${c._2}").mkString(", ")}) ENGINE = MergeTree ORDER BY id",
    s"INSERT INTO $db.t SELECT ${columns.map(_._3).mkString(", ")} FROM system.numbers LIMIT 300")

  /**
   * Builds a batch environment, declares Flink table `t` with each column's adapted type, and
   * returns every row of `query`. Extra options are appended after the defaults and the whole list
   * goes through `toMap`, so a caller's key such as `scan.port` replaces the default.
   */
  private def select(query: String, parallelism: Int, options: (String, String)*): Seq[Row] = {
    LocalClickHouse.assumeServer()
    table
    val env = TableEnvironment.create(EnvironmentSettings.inBatchMode())
    env.getConfig.set("parallelism.default", parallelism.toString)
    val withOptions = (Seq("connector" -> "clickhouse", "database" -> db, "table-name" -> "t", "cluster-name" -> "test_shard_localhost",
      "scan.host" -> LocalClickHouse.host, "scan.port" -> LocalClickHouse.port.toString) ++ options).toMap
    env.executeSql(s"CREATE TABLE t (${columns.map(c => s"${c._1} ${ClickHouseToFlinkTableDataTypeAdapter.adapt(c._2)}").mkString(", ")}) " +
      s"WITH (${withOptions.map { case (k, v) => s"'$k' = '$v'" }.mkString(", ")})")
    // `Using.resource` closes the result iterator once it has been copied into a Vector.
    Using.resource(env.executeSql(query).collect())(_.asScala.toVector)
  }

  @Test
  def selectReadsEveryRowOnceInEveryMappedType(): Unit = {
    // With two readers and a split size of 7, the scan is cut into many splits, so sorting the ids
    // and comparing them with 0 to 299 catches both lost and repeated rows.
    val rows = select("SELECT * FROM t", 2, "scan.max-split-size" -> "7")
    assertEquals(0L until 300L, rows.map(_.getFieldAs[Long](0)).sorted)
    val uuid = "61f0c404-5cb3-11e7-907b-a6006ad3dba0"
    // Rows 6 and 7 are traced through the column expressions: 6 % 2 = 0 gives enum `a` and NULL
    // for `n`, 6 / 4 = 1.5 (1.50 as Decimal(10, 2)), and the date is 2020-01-01 + 6 = 2020-01-07.
    // Row 7 gives `b`, 7, 1.75 and 2020-01-08.
    assertEquals(Seq(
      s"+I[6, 6, abc, 6, 6, -6, 6, 6000, 6, 6000000000000, 6.5, 1.5, 1.50, 2020-01-07, 2020-01-01T00:00:06, [6, -1], a, null, $uuid]",
      s"+I[7, 7, abc, 7, 7, -7, 7, 7000, 7, 7000000000000, 7.5, 1.75, 1.75, 2020-01-08, 2020-01-01T00:00:07, [7, -1], b, 7, $uuid]"),
      rows.filter(r => Set(6L, 7L)(r.getFieldAs[Long](0))).sortBy(_.getFieldAs[Long](0)).map(_.toString))
  }

  @Test
  def filterConditionAndOrderByShapeTheScanQuery(): Unit = {
    val rows = select("SELECT id FROM t", 1, "filter-condition" -> "id % 3 = 0", "scan.order-by" -> "id DESC", "scan.max-split-size" -> "10")
    // The expected list is compared without sorting: 100 ids in the order 297, 294, … 0. With a
    // single reader, this checks that the descending order set by `scan.order-by` survives across
    // splits of 10.
    assertEquals((0L until 300L by 3).reverse, rows.map(_.getFieldAs[Long](0)))
  }

  @Test
  def unreachableScanHostFailsTheScan(): Unit = {
    // Nothing is expected to listen on port 1. The cause chain must name that host and port, not
    // just fail somehow.
    val e = assertThrows(classOf[RuntimeException], () => select("SELECT id FROM t", 1, "scan.port" -> "1"))
    assertTrue(ExceptionUtils.findThrowableWithMessage(e, s"host: ${LocalClickHouse.host}, port: 1").isPresent, e.toString)
  }
}
