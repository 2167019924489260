/*
 * Checks how the sink picks a shard for each row, under random, round-robin and hash strategies,
 * plus a partition strategy keyed by column. Forty rows with ids 0 to 39 and four repeating names
 * go through a strategy built for two shards. Key hashing is checked against a Scala hash. The
 * expression and table-DDL cases are checked against where the local ClickHouse servers actually
 * put the rows.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.selection

import com.bytedance.bytehouse.LocalClickHouse
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseUtils.getServerJdbcStatement
import com.bytedance.bytehouse.jdbc.JdbcOpsUtils.retrieveTableDdl
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.data.{GenericRowData, RowData, StringData}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.util.hashing.MurmurHash3

class ClickHouseShardingStrategyTest {
  import LocalClickHouse.{port, port2, query}

  private val db = "test_clickhouse_sharding_strategy"
  /**
   * The names cycle n0, n1, n2, n3, so the name key has exactly four distinct values.
   */
  private val rows: Seq[RowData] = (0L until 40L).map(i => GenericRowData.of(Long.box(i), StringData.fromString(s"n${i % 4}")))

  /**
   * Returns the shard index chosen for each of the 40 rows, in row order. The key, expression and
   * DDL supplier are passed through only when given.
   */
  private def shardsBy(strategy: String, key: Option[String] = None, expr: Option[String] = None,
                       ddl: Option[() => String] = None): Seq[Int] = {
    val builder = new ClickHouseShardingStrategyBuilder(strategy).withNumberOfShards(2)
      .withSchema(Array("id", "name"), Array(DataTypes.BIGINT(), DataTypes.STRING()))
      .withShardingKey(key).withShardingExpression(expr)
    // `fold` leaves the builder unchanged without a DDL, and otherwise passes the supplier to
    // `withTableDdl`.
    val sharding = ddl.fold(builder)(builder.withTableDdl).buildAndGet()
    rows.map(sharding.selectAndGet)
  }

  @Test def randomRoundRobinAndKeyHashFollowTheirRules(): Unit = {
    // Random choice is only checked to reach both shards, not to follow any pattern.
    assertEquals(Set(0, 1), shardsBy("random").toSet)
    // Round-robin is checked exactly: row i goes to shard i % 2, starting at 0.
    assertEquals(Seq.tabulate(40)(_ % 2), shardsBy("round_robin"))
    // Hashing by key is expected to equal MurmurHash3's ordered hash of the one-element key list.
    // `floorMod` keeps the shard at 0 or 1 even when the hash is negative, e.g. a hash of -3 gives
    // 1.
    assertEquals((0L until 40L).map(i => Math.floorMod(MurmurHash3.orderedHash(Seq(Long.box(i))), 2)), shardsBy("HASH", Some("id")))
    // rows with equal keys share a partition
    val partitioning = new ClickHousePartitionStrategyBuilder().withSchema(Array("id", "name"), Array(DataTypes.BIGINT(), DataTypes.STRING()))
      .withPartitionByKey(Some("name")).buildAndGet()
    assertEquals(4, rows.groupBy(partitioning.selectAndGet).size)
  }

  @Test def expressionHashPicksTheServersShard(): Unit = {
    LocalClickHouse.assumeServer()
    // Since `number` runs 0 to 39 like the ids, the server's own `intHash64(x) % 2` gives the
    // expected shard for each row when the expression is evaluated on the client side.
    assertEquals(query("SELECT intHash64(number) % 2 FROM system.numbers LIMIT 40").map(_.head.toInt),
      shardsBy("HASH", Some("id"), Some("intHash64(id)")))

    // rows inserted into a Distributed table land on the shards its sharding key gives
    for (p <- Seq(port, port2)) LocalClickHouse.execute(s"CREATE DATABASE IF NOT EXISTS $db", s"DROP TABLE IF EXISTS $db.t",
      s"DROP TABLE IF EXISTS $db.t_local", s"CREATE TABLE $db.t_local (id Int64, name String) ENGINE = MergeTree ORDER BY id",
      s"CREATE TABLE $db.t AS $db.t_local ENGINE = Distributed(two_shards, $db, t_local, intHash64(id))")(p)
    // With the synchronous setting, the insert is meant to finish on both shards before the local
    // tables are read.
    LocalClickHouse.execute("SET insert_distributed_sync = 1", s"INSERT INTO $db.t SELECT number, 'x' FROM system.numbers LIMIT 40")
    // Each id is paired with 0 if it was found on the first server and 1 if on the second.
    val placed = Seq(port, port2).zipWithIndex.flatMap { case (p, shard) => query(s"SELECT id FROM $db.t_local", p).map(_.head.toLong -> shard) }
    val config = ClickHouseConfig(clusterName = "two_shards", database = db, tableName = "t",
      shardDiscoveryServiceHost = LocalClickHouse.host, shardDiscoveryServicePort = port,
      addressMapping = Map("127.0.0.1:9000" -> s"${LocalClickHouse.host}:$port", "127.0.0.1:9001" -> s"${LocalClickHouse.host}:$port2"))
    // Sorting the pairs puts them in id order, giving the real shard of ids 0 to 39. The strategy
    // gets no key or expression, only the Distributed table's DDL read over JDBC, so it must take
    // the sharding expression from that DDL.
    assertEquals(placed.sorted.map(_._2),
      shardsBy("HASH", ddl = Some(() => Using.resource(getServerJdbcStatement(None, config))(retrieveTableDdl(_, db, "t")))))
  }
}
