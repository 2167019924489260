/*
 * Writes one stream of changelog rows through two sink functions, one in the default mode and one
 * in upsert mode, then reads both ClickHouse tables back. It also checks the builders' lower
 * limits for flush settings. The companion object supplies a builder that finds the shards of a
 * cluster through the local server and maps their addresses. It also supplies a query helper that
 * flattens result rows to space-joined strings.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.api.java

import com.bytedance.bytehouse.LocalClickHouse
import com.bytedance.bytehouse.LocalClickHouse.{host, port}
import com.bytedance.bytehouse.flink.streaming.StreamingUtils
import com.bytedance.bytehouse.flink.table.data.RichRowData
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.data.{GenericRowData, RowData, StringData}
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo
import org.apache.flink.table.types.logical.RowType
import org.apache.flink.types.RowKind._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ClickHouseSinkFunctionBuilderTest {
  import ClickHouseSinkFunctionBuilderTest._

  @Test def writesAStreamOfRowsInInsertAndUpsertMode(): Unit = {
    LocalClickHouse.assumeServer()
    // The upsert table has an extra `_delete_flag_` column that the upsert sink fills. The insert
    // table has only the two data columns.
    LocalClickHouse.execute(s"CREATE DATABASE IF NOT EXISTS $Db",
      s"DROP TABLE IF EXISTS $Db.ins", s"CREATE TABLE $Db.ins (id Int32, v String) ENGINE = MergeTree ORDER BY id",
      s"DROP TABLE IF EXISTS $Db.ups", s"CREATE TABLE $Db.ups (id Int32, v String, _delete_flag_ UInt8) ENGINE = MergeTree ORDER BY id")
    val names = List("id", "v").asJava
    val types = List(DataTypes.INT().notNull(), DataTypes.STRING())
    val env = StreamingUtils.createStreamExecutionEnvironment().get
    // A single subtask keeps the five changes in order for both sinks.
    env.setParallelism(1)
    val rows = env.fromData(InternalTypeInfo.of(DataTypes.ROW(DataTypes.FIELD("id", types(0)), DataTypes.FIELD("v", types(1))).getLogicalType.asInstanceOf[RowType]),
      Seq(INSERT -> "1 a", UPDATE_BEFORE -> "1 a", UPDATE_AFTER -> "1 b", INSERT -> "2 x", DELETE -> "2 x").map { case (kind, r) =>
        // Each string is "<one-digit id> <value>": `take(1)` gives the id and `drop(2)` the value,
        // so "1 b" becomes id 1 and v "b". The row kind is taken from the pair.
        GenericRowData.ofKind(kind, Int.box(r.take(1).toInt), StringData.fromString(r.drop(2))): RowData }: _*)
    rows.addSink(builder("ins").withSchema(names, types.asJava).build())
    // The primary key `id` is what upsert mode needs to turn changelog rows into flagged rows.
    rows.addSink(builder("ups").withSchema(names, types.asJava).withPrimaryKey(List("id").asJava).withSinkMode("upsert").build())
    // Runs both sinks in one job; the assertions read the tables after the job has finished.
    env.execute()

    // insert mode keeps the inserts; upsert mode flags the deletes and leaves UPDATE_BEFORE out
    assertEquals(Seq("1 a", "2 x"), query(s"SELECT id, v FROM $Db.ins ORDER BY id"))
    // Sorting by id, v and then flag gives a fixed order: the DELETE of "2 x" shows up as a second
    // "2 x" row with flag 1, beside the INSERT's flag 0.
    assertEquals(Seq("1 a 0", "1 b 0", "2 x 0", "2 x 1"), query(s"SELECT id, v, _delete_flag_ FROM $Db.ups ORDER BY id, v, _delete_flag_"))
  }

  @Test def settersRefuseValuesBelowTheirMinimum(): Unit = {
    assertThrows(classOf[IllegalArgumentException], () => builder("t").withFlushIntervalMillis(199))
    assertThrows(classOf[IllegalArgumentException], () => builder("t").withFlushBatchSize(99))
    // The multi-sink builder takes a cluster name and a function from the stream element to a
    // `RichRowData`; identity is enough here, as only its setter is tested.
    val multi = new ClickHouseMultiSinkFunctionBuilder[RichRowData]("test_shard_localhost", r => r)
    assertThrows(classOf[IllegalArgumentException], () => multi.withFlushIntervalMillis(199))
    assertNotNull(builder("t").withFlushIntervalMillis(200).withFlushBatchSize(100))
  }
}

object ClickHouseSinkFunctionBuilderTest {
  /**
   * Shared by both tests and by `builder`, so the tables written and the tables queried are the
   * same.
   */
  val Db = "test_clickhouse_sink_function_builder"

  /** Shards of `test_shard_localhost`: the server lists its native port, JDBC takes the HTTP one */
  def builder(table: String): ClickHouseSinkFunctionBuilder[RowData] =
    new ClickHouseSinkFunctionBuilder[RowData](Db, table, "test_shard_localhost")
      .withShardDiscoveryService(host, port)
      .withAddressMapping(Map("127.0.0.1:9000" -> s"$host:$port"))

  /**
   * Joining columns with a space makes each row compare as one string, such as "2 x 1".
   */
  def query(sql: String): Seq[String] = LocalClickHouse.query(sql).map(_.mkString(" "))
}
