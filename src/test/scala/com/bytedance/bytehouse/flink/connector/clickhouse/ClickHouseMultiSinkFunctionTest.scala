/*
 * Runs two ClickHouseMultiSinkFunction sinks over one stream of OGG change messages for two source
 * tables plus an ALTER, then reads what each target database holds. The builder-made sink writes
 * into Db, where only inserts show up. The second sink points every write at UpsertDb and uses a
 * table cache presenting `users` with unique key `id`, so its updates and deletes there become
 * flagged rows. A second case checks that CeTableCache reads a Distributed table's keys from its
 * local table.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.nio.charset.StandardCharsets.UTF_8

import com.bytedance.bytehouse.LocalClickHouse
import com.bytedance.bytehouse.LocalClickHouse.{host, port}
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.UniqueKeyClauseSetting
import com.bytedance.bytehouse.clickhouse.ClickHouseTable
import com.bytedance.bytehouse.flink.connector.clickhouse.api.java.ClickHouseMultiSinkFunctionBuilder
import com.bytedance.bytehouse.flink.serialization.OggJsonRichRowDataDeserializationSchema
import com.bytedance.bytehouse.flink.streaming.StreamingUtils
import com.bytedance.bytehouse.flink.table.data.RichRowData
import com.bytedance.bytehouse.table.QualifiedTableName
import org.apache.flink.api.common.functions.{OpenContext, RichFlatMapFunction}
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.table.api.DataTypes._
import org.apache.flink.util.Collector
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration.Duration

class ClickHouseMultiSinkFunctionTest {
  import ClickHouseMultiSinkFunctionTest._

  /**
   * 18.16 has no UNIQUE KEY tables, so every table the server describes takes inserts; the second
   * sink's table cache shows its `users` as a table with the unique key `id`.
   */
  @Test def oggMessagesOfTwoTablesLandInBothByTheirKeys(): Unit = {
    LocalClickHouse.assumeServer()
    // Both databases get orders and users, but only UpsertDb's users carries the _delete_flag_
    // column the upsert path writes.
    Seq(Db -> "", UpsertDb -> ", _delete_flag_ UInt8").foreach { case (db, flag) =>
      LocalClickHouse.execute(s"CREATE DATABASE IF NOT EXISTS $db",
        s"DROP TABLE IF EXISTS $db.orders", s"CREATE TABLE $db.orders (id Int32, item String) ENGINE = MergeTree ORDER BY id",
        s"DROP TABLE IF EXISTS $db.users", s"CREATE TABLE $db.users (id Int32, name String$flag) ENGINE = MergeTree ORDER BY id")
    }
    val env = StreamingUtils.createStreamExecutionEnvironment().get
    env.setParallelism(1)
    // OggOrDdl turns each message into RichRowData; the type information is given explicitly for
    // the Scala function.
    val records = env.fromData(Messages: _*).flatMap(new OggOrDdl, TypeInformation.of(classOf[RichRowData]))
    // The identity function passes each RichRowData on unchanged, and discovery uses the local
    // server with the shared address mapping.
    records.addSink(new ClickHouseMultiSinkFunctionBuilder[RichRowData]("test_shard_localhost", r => r)
      .withShardDiscoveryService(host, port).withAddressMapping(AddressMapping).build())
    // an output format idle for no time is closed after each record, and made again for the next
    records.addSink(new ClickHouseMultiSinkFunction[RichRowData](Config, new UniqueKeyUsers(Config), Duration.Zero, _.copy(database = UpsertDb)))
    env.execute()

    // The trailing ALTER adds note with default 'n' on both sides; orders has no unique key, so
    // only its inserts are stored and 10 keeps "pen".
    Seq(Db, UpsertDb).foreach(db => assertEquals(Seq("10 pen n", "11 cap n"), query(s"SELECT id, item, note FROM $db.orders ORDER BY id")))
    // Without a unique key, the update to "b" and the delete of 2 are not written, leaving just
    // the two inserts.
    assertEquals(Seq("1 a", "2 x"), query(s"SELECT id, name FROM $Db.users ORDER BY id"))
    // With the unique key, the update writes its after row "1 b" with flag 0 and the delete writes
    // its before row "2 x" with flag 1.
    assertEquals(Seq("1 a 0", "1 b 0", "2 x 0", "2 x 1"), query(s"SELECT id, name, _delete_flag_ FROM $UpsertDb.users ORDER BY id, name, _delete_flag_"))
  }

  @Test def tableCacheReadsTheKeysOfADistributedTableFromItsLocalTable(): Unit = {
    LocalClickHouse.assumeServer()
    LocalClickHouse.execute(s"CREATE DATABASE IF NOT EXISTS $Db", s"DROP TABLE IF EXISTS $Db.dist", s"DROP TABLE IF EXISTS $Db.dist_local",
      s"CREATE TABLE $Db.dist_local (id Int32, d Date) ENGINE = MergeTree PARTITION BY toYYYYMM(d) ORDER BY (id, d)",
      s"CREATE TABLE $Db.dist AS $Db.dist_local ENGINE = Distributed(test_shard_localhost, $Db, dist_local, id)")
    // Config names no database or table, so the table to describe is passed explicitly.
    val table = CeTableCache(Config).getTable(QualifiedTableName(Db, "dist"))
    assertEquals(Seq("id" -> "Int32", "d" -> "Date"), table.schema.toSeq)
    val clauses = table.clauses
    // The ORDER BY key splits into columns, the partition key keeps its expression text, and the
    // absent unique key is empty.
    assertEquals(Seq(Seq("id", "d"), Seq("toYYYYMM(d)"), Nil), Seq(clauses.orderBy.rawKey, clauses.partitionBy.rawKey, clauses.uniqueKey.rawKey))
  }
}

object ClickHouseMultiSinkFunctionTest {
  val Db = "test_clickhouse_multi_sink_function"
  val UpsertDb = "test_clickhouse_multi_sink_function_upsert"

  val AddressMapping: Map[String, String] = Map("127.0.0.1:9000" -> s"$host:$port")

  /**
   * database and tableName are null since every record names its own target table.
   */
  val Config: ClickHouseConfig = ClickHouseConfig(clusterName = "test_shard_localhost", database = null, tableName = null,
    shardDiscoveryServiceHost = host, shardDiscoveryServicePort = port, addressMapping = AddressMapping)

  /**
   * With parallelism 1 the messages arrive in this order, so the ALTER comes after every row and
   * earlier rows read the default 'n'.
   */
  val Messages: Seq[String] = Seq(
    """{"table":"SRC.ORDERS","op_type":"I","after":{"id":10,"item":"pen"}}""",
    """{"table":"SRC.USERS","op_type":"I","after":{"id":1,"name":"a"}}""",
    """{"table":"SRC.USERS","op_type":"U","before":{"id":1,"name":"a"},"after":{"id":1,"name":"b"}}""",
    """{"table":"SRC.ORDERS","op_type":"U","before":{"id":10,"item":"pen"},"after":{"id":10,"item":"ink"}}""",
    """{"table":"SRC.USERS","op_type":"I","after":{"id":2,"name":"x"}}""",
    """{"table":"SRC.USERS","op_type":"D","before":{"id":2,"name":"x"}}""",
    """{"table":"SRC.ORDERS","op_type":"I","after":{"id":11,"item":"cap"}}""",
    "ALTER TABLE orders ADD COLUMN note String DEFAULT 'n'")

  /** OGG JSON messages of the two tables, and a DDL on `orders` */
  final class OggOrDdl extends RichFlatMapFunction[String, RichRowData] {
    /**
     * Maps each source table to its target table in Db and to the row type of its before and after
     * fields.
     */
    private val schema = OggJsonRichRowDataDeserializationSchema(Map(
      QualifiedTableName("SRC", "ORDERS") -> (QualifiedTableName(Db, "orders") -> ROW(FIELD("id", INT()), FIELD("item", STRING()))),
      QualifiedTableName("SRC", "USERS") -> (QualifiedTableName(Db, "users") -> ROW(FIELD("id", INT()), FIELD("name", STRING())))))

    /**
     * The schema is opened once, with no context, before any message is deserialized.
     */
    override def open(openContext: OpenContext): Unit = schema.open(null)

    override def flatMap(message: String, out: Collector[RichRowData]): Unit =
      // DDL text travels as a RichRowData aimed at Db.orders; other messages go through the OGG
      // schema, which emits into out.
      if (message.startsWith("ALTER")) out.collect(new RichRowData(Db, "orders", message))
      else schema.deserialize(message.getBytes(UTF_8), out)
  }

  /** `users` as a table with the unique key `id`, whose delete flag column is hidden as on servers that have such tables */
  final class UniqueKeyUsers(config: ClickHouseConfig) extends CeTableCache(config) {
    /**
     * Only users changes: _delete_flag_ leaves the schema and the unique key becomes id; every
     * other table passes through untouched.
     */
    override def getTable(table: QualifiedTableName): ClickHouseTable = super.getTable(table) match {
      case t if t.tableName == "users" => t.copy(schema = t.schema - "_delete_flag_", clauses = t.clauses.copy(uniqueKey = UniqueKeyClauseSetting.of("id")))
      case t => t
    }
  }

  /**
   * Each result row becomes its columns joined by single spaces.
   */
  def query(sql: String): Seq[String] = LocalClickHouse.query(sql).map(_.mkString(" "))
}
