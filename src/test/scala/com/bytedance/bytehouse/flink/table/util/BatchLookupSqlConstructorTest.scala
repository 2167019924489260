/*
 * Runs the SQL that BatchLookupSqlConstructor builds for a batch of key rows under each
 * LookupBatchStrategy against a local ClickHouse table, and compares the values returned. A second
 * test checks how timestamp keys are written as literals.
 */
package com.bytedance.bytehouse.flink.table.util

import com.bytedance.bytehouse.LocalClickHouse
import com.bytedance.bytehouse.flink.connector.clickhouse.LookupBatchStrategy
import com.bytedance.bytehouse.flink.connector.clickhouse.LookupBatchStrategy._
import org.apache.flink.table.api.DataTypes._
import org.apache.flink.table.data.{GenericRowData, StringData, TimestampData}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.time.format.DateTimeFormatter
import java.time.{Instant, LocalDateTime, ZoneId}
import scala.util.Using

class BatchLookupSqlConstructorTest {

  @Test
  def batchLookupSqlFindsTheRequestedKeys(): Unit = {
    LocalClickHouse.assumeServer()
    val db = "test_batch_lookup_sql_constructor_test"
    LocalClickHouse.execute(s"CREATE DATABASE IF NOT EXISTS $db", s"DROP TABLE IF EXISTS $db.t",
      s"CREATE TABLE $db.t (k Int8, s String, v String) ENGINE = Memory",
      s"INSERT INTO $db.t VALUES (1, 'a', 'x'), (2, 'b', 'y'), (1, 'b', 'z')")
    // The keys are (1, 'a') and (2, 'b'). The table's third row, (1, 'b', 'z'), matches neither
    // pair but does match each key column on its own.
    val keys = Seq((1, "a"), (2, "b")).map { case (k, s) => GenericRowData.of(Byte.box(k.toByte), StringData.fromString(s)) }
    def lookup(strategy: LookupBatchStrategy): Set[String] = {
      val sql = new BatchLookupSqlConstructor(strategy, db, "t", Array("k", "s", "v"), Array(TINYINT(), STRING(), STRING()),
        Array("k", "s")).construct(keys)
      // the session's database is another one, so each strategy must name the table's database
      Using.resource(LocalClickHouse.connect()) { c =>
        // Reads column v from every result row into a set, so row order and duplicates do not
        // matter.
        Using.resource(c.createStatement().executeQuery(sql))(rs => Iterator.continually(rs).takeWhile(_.next()).map(_.getString("v")).toSet)
      }
    }
    assertEquals(Set("x", "y"), lookup(UnionAll))
    assertEquals(Set("x", "y"), lookup(CompositeAssembly))
    // each key column is matched on its own, so key combinations never asked for come back too
    assertEquals(Set("x", "y", "z"), lookup(ConjunctiveAssembly))
  }

  @Test
  def timestampKeysAreRendered(): Unit = {
    val sql = new BatchLookupSqlConstructor(UnionAll, "db", "t", Array("ts", "ltz"), Array(TIMESTAMP(0), TIMESTAMP_LTZ(3)),
      Array("ts", "ltz")).construct(Seq(GenericRowData.of(TimestampData.fromEpochMillis(0), TimestampData.fromEpochMillis(0))))
    // a DateTime column parses no ".0"
    val local = LocalDateTime.ofInstant(Instant.EPOCH, ZoneId.systemDefault).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    // The TIMESTAMP key at epoch 0 is written as '1970-01-01 00:00:00'. The TIMESTAMP_LTZ key is
    // the same instant in the JVM's default zone. Neither has a fraction, and the two predicates
    // are joined by AND.
    assertTrue(sql.endsWith(s"`ts` = '1970-01-01 00:00:00' AND `ltz` = '$local'"), sql)
  }
}
