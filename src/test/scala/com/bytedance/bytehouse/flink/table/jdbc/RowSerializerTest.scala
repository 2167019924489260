/*
 * Checks RowSerializer against a local ClickHouse server. It binds a constructed row to an INSERT,
 * runs it and reads the stored values back as strings, then checks that a date beyond ClickHouse's
 * range is clamped in the rendered SQL. A second test drives JdbcStatementRowAssigner against a
 * proxy PreparedStatement that records each setter call.
 */
package com.bytedance.bytehouse.flink.table.jdbc

import com.bytedance.bytehouse.LocalClickHouse
import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.commons.net.{NetAddress, SchemedNetAddress}
import com.bytedance.bytehouse.flink.table.data.OrderedRowDataConstructor
import com.bytedance.bytehouse.jdbc.LazyConnection
import org.apache.flink.table.api.DataTypes._
import org.apache.flink.table.data.GenericRowData
import org.apache.flink.table.types.logical.LogicalType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import ru.yandex.clickhouse.ClickHousePreparedStatement

import java.sql.PreparedStatement
import java.time.{LocalDate, LocalDateTime}
import scala.util.{Try, Using}

class RowSerializerTest {

  @Test
  def rowsAreBoundToInsertStatements(): Unit = {
    LocalClickHouse.assumeServer()
    val db = "test_row_serializer_test"
    LocalClickHouse.execute(s"CREATE DATABASE IF NOT EXISTS $db", s"DROP TABLE IF EXISTS $db.t",
      s"CREATE TABLE $db.t (d Date, ts DateTime, arr Array(String), n Nullable(Int32), dec Decimal(10, 2)) ENGINE = Memory")
    val names = Array("d", "ts", "arr", "n", "dec")
    val types = Array(DATE(), TIMESTAMP(0), ARRAY(STRING()), INT(), DECIMAL(10, 2))
    Using.resource(new LazyConnection(SchemedNetAddress("clickhouse", NetAddress(LocalClickHouse.host, LocalClickHouse.port)),
      _ => Try(LocalClickHouse.connect(db)))) { lazyConn =>
      // Implicit wrapper in scope for the serializer: op runs f and then returns g, both on the
      // same lazy connection.
      implicit val conn: CallByLambdaOperable0[LazyConnection] = new CallByLambdaOperable0[LazyConnection] {
        override def op[U](f: LazyConnection => Unit)(g: LazyConnection => U): U = { f(lazyConn); g(lazyConn) }
      }
      val serializer = new RowSerializer(names, types, Some(3600000L)) {
        // Every logical type is named String here, whatever it is.
        override protected def nameOf(dataType: LogicalType): String = "String"
      }
      val constructor = OrderedRowDataConstructor(names, types)
      val stmt = lazyConn().prepareStatement(s"INSERT INTO $db.t VALUES (?, ?, ?, ?, ?)")
      serializer.serialize(constructor.constructInsert(
        Array(LocalDate.of(2020, 1, 2), LocalDateTime.of(2020, 1, 2, 3, 4, 5), Array("a", "b"), null, BigDecimal("12.34"))), stmt)
      stmt.executeUpdate()
      // The stored DateTime reads 04:04:05, one hour after the bound 03:04:05, alongside the
      // Some(3600000L) given to the serializer. The null Int32 stays NULL.
      assertEquals(Seq(Seq("2020-01-02", "2020-01-02 04:04:05", "['a','b']", null, "12.34")),
        LocalClickHouse.query(s"SELECT d, toString(ts), toString(arr), n, dec FROM $db.t"))

      // dates out of the ClickHouse range are pinned to its bounds
      serializer.serialize(constructor.constructInsert(Array(LocalDate.of(2300, 1, 1), null, null, 1, null)), stmt)
      // There is no executeUpdate here: asSql renders the statement with its bound values, which
      // is enough to see the clamped date.
      val sql = stmt.asInstanceOf[ClickHousePreparedStatement].asSql()
      assertTrue(sql.contains("'2283-11-11'"), sql)
    }
  }

  @Test
  def sequenceAssignerBindsEverySetterFromTheStartIndex(): Unit = {
    val bound = scala.collection.mutable.Buffer[(Any, Any)]()
    // Every call on the proxy records its first two arguments, the parameter index and the value,
    // and returns null.
    val stmt = java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[PreparedStatement]),
      (_, _, args) => { bound += args(0) -> args(1); null }).asInstanceOf[PreparedStatement]
    JdbcStatementRowAssigner.assign(stmt, GenericRowData.of(Int.box(1), Int.box(2), Int.box(3), Int.box(4)))
      .setInt().setInt().setInt()(2)
    // Starting at index 2, the three setInt calls bind parameters 2, 3 and 4 to the values 2, 3
    // and 4, which are row fields 1 to 3. Field 0 (value 1) is never read.
    assertEquals(Seq(2 -> 2, 3 -> 3, 4 -> 4), bound)
  }
}
