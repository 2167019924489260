/*
 * Checks ByteHouseCeClient against two local ClickHouse servers that form the cluster two_shards,
 * each holding a t_local shard under a shared Distributed table t. setUp rebuilds the tables on
 * both ports and puts one row on each shard, so reads through t see ids 1 and 2. Clients are built
 * for each shard discovery kind: system.clusters, a gateway, and API lookups served by
 * ShardApiStub. The cases cover metadata reads, column changes applied on every shard, and server
 * errors passed on as SQLException.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.sql.SQLException

import scala.jdk.CollectionConverters._

import com.bytedance.bytehouse.LocalClickHouse
import com.bytedance.bytehouse.LocalClickHouse.{host, port, port2}
import com.bytedance.bytehouse.clickhouse.sql.ColumnPosition
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscoveryKind.{ByteHouseCeApiClusters, DoradoApiClusters, SystemClusters}
import com.bytedance.bytehouse.stubs.ShardApiStub
import com.bytedance.bytehouse.table.QualifiedTableName
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}

class ByteHouseCeClientTest {
  import ByteHouseCeClientTest._

  @BeforeEach def setUp(): Unit = {
    LocalClickHouse.assumeServer()
    // execute is curried: the statements fill the first list and `(_)` leaves the port open,
    // giving a function that runs them all on each port.
    Seq(port, port2).foreach(LocalClickHouse.execute(s"CREATE DATABASE IF NOT EXISTS $Db",
      s"DROP TABLE IF EXISTS $Db.t", s"DROP TABLE IF EXISTS $Db.t_local", s"DROP TABLE IF EXISTS $Db.plain",
      s"CREATE TABLE $Db.t_local (id UInt64, d Date, s String) ENGINE = MergeTree PARTITION BY toYYYYMM(d) ORDER BY (id, d) PRIMARY KEY id",
      s"CREATE TABLE $Db.t AS $Db.t_local ENGINE = Distributed(two_shards, $Db, t_local, intHash64(id))",
      s"CREATE TABLE $Db.plain (id UInt64) ENGINE = Memory")(_))
    // Each row goes straight into one server's local table, so t holds exactly one row per shard
    // without relying on the sharding hash.
    LocalClickHouse.execute(s"INSERT INTO $Db.t_local VALUES (1, '2024-01-01', 'a')")(port)
    LocalClickHouse.execute(s"INSERT INTO $Db.t_local VALUES (2, '2024-01-01', 'b')")(port2)
  }

  @Test def readsDatabasesTablesDdlKeysAndRows(): Unit = Using.resource(systemClustersClient()) { client =>
    assertTrue(client.getAllDatabases().contains(Db))
    assertEquals(Set("plain", "t", "t_local"), client.retrieveTableNames(Db).asScala.toSet)
    assertTrue(client.retrieveTableDdl(Db, "t").contains("Distributed(two_shards"))
    assertEquals(Seq("id" -> "UInt64", "d" -> "Date", "s" -> "String"), client.retrieveTableSchema(Db, "t").toSeq)
    // The keys come from t's local table: PRIMARY KEY id, ORDER BY (id, d), PARTITION BY
    // toYYYYMM(d) reported as column d, sharding key intHash64(id) reported as id, and an empty
    // unique key.
    assertEquals(Seq(Seq("id"), Seq("id", "d"), Seq("d"), Seq("id"), Nil), Seq(client.retrievePrimaryKey(Db, "t"),
      client.retrieveSortingKey(Db, "t"), client.retrievePartitionKey(Db, "t"), client.retrieveShardingKey(Db, "t"),
      client.retrieveUniqueKey(Db, "t")).map(_.asScala.toSeq))
    assertEquals(2, client.retrieveShardsNum("two_shards"))
    // The last argument maps each result row; with no condition and no settings, ids from both
    // shards come back.
    assertEquals(Set(1L, 2L), client.select(Db, "t", Array("id"), None, None, _.getLong(1)).asScala.toSet)
    // The condition id = 2 picks the row that was put on the second server only.
    assertEquals(Seq("b"), client.select(Db, "t", Array("s"), Some("id = 2"), Some("max_threads = 1"), _.getString(1)).asScala.toSeq)
  }

  @Test def changesColumnsOnEachShard(): Unit = Using.resource(systemClustersClient()) { client =>
    // Column changes name the local table; columnsOnEachServer then reads both servers to show the
    // change reached every shard.
    val local = QualifiedTableName(Db, "t_local")
    // ColumnPosition.after("id") places c second, ahead of d and s.
    client.addColumn(local, "c", "UInt8", ColumnPosition.after("id"))
    assertEquals(Seq(Seq("id", "c", "d", "s"), Seq("id", "c", "d", "s")), columnsOnEachServer())
    assertEquals(Seq("id", "c", "d", "s"), client.retrieveTableColumnNames(Db, "t_local").asScala.toSeq)
    client.dropColumn(local, "c")
    assertEquals(Seq(Seq("id", "d", "s"), Seq("id", "d", "s")), columnsOnEachServer())
    // 18.16 has no RENAME COLUMN
    assertTrue(assertThrows(classOf[SQLException], () => client.renameColumn(Db, "t_local", "s", "s2"))
      .getMessage.contains("Syntax error: failed at position 48: RENAME COLUMN `s` TO `s2`"))
  }

  /** two_shards_http lists the HTTP ports, so the factory's client needs no address mapping. */
  @Test def systemClustersFactoryChangesEachShard(): Unit =
    // The factory is given the HTTP port 8123 and the cluster two_shards_http, with no address
    // mapping.
    Using.resource(ByteHouseCeClient.createForSystemClusters("localhost", 8123, "default", "", "two_shards_http")) { client =>
      assertEquals(2, client.retrieveShardsNum("two_shards_http"))
      client.addColumn(QualifiedTableName(Db, "t_local"), "c", "UInt8", ColumnPosition.after("id"))
      assertEquals(Seq(Seq("id", "c", "d", "s"), Seq("id", "c", "d", "s")), columnsOnEachServer())
    }

  /** 18.16 has no ON CLUSTER (it needs ZooKeeper) and no DROP ... SYNC: the server refuses both. */
  @Test def truncatesAndDropsOnTheCluster(): Unit = Using.resource(systemClustersClient()) { client =>
    // The server refuses cluster-wide truncate and drop, so the client surfaces its message as an
    // SQLException.
    assertTrue(assertThrows(classOf[SQLException], () => client.truncateTable(Db, "t"))
      .getMessage.contains("DDL background thread is not initialized"))
    assertTrue(assertThrows(classOf[SQLException], () => client.dropTable(Db, "t"))
      .getMessage.contains("Syntax error: failed at position 65: SYNC"))
    // Both t and t_local still exist afterwards: the failed drop removed nothing.
    assertEquals(Seq(Seq("2")), LocalClickHouse.query(s"SELECT count() FROM system.tables WHERE database = '$Db' AND name LIKE 't%'"))
  }

  /**
   * The stub answers with the two servers' addresses, both at the default shard API path and at
   * /dorado/shards.
   */
  @Test def gatewayAndApiKindsFindTheShards(): Unit = Using.resource(new ShardApiStub(Seq(host -> port, host -> port2),
    ClickHouseShardDiscovery.DefaultApiGetShardInfo, "/dorado/shards")) { api =>
    // A gateway client takes a server's address directly; an API-clusters client asks the stub,
    // using the account id.
    Seq(ByteHouseCeClient.createForGateway(host, port, "default", "", "two_shards"),
      ByteHouseCeClient.createForApiClusters("acct", api.host, api.port, "default", "", "two_shards")).foreach { client =>
      Using.resource(client)(c => assertEquals(2, c.retrieveShardsNum("two_shards")))
    }
    // The same lookups run through ClickHouseShardDiscovery built from a config; the ports come
    // back in the order the stub lists them.
    Seq(ClickHouseConfig(shardDiscoveryKind = ByteHouseCeApiClusters.name, apiAccountId = Some("acct"),
      shardDiscoveryServiceHost = api.host, shardDiscoveryServicePort = api.port, clusterName = "two_shards", database = "", tableName = ""),
      ClickHouseConfig(shardDiscoveryKind = DoradoApiClusters.name, api = "/dorado/shards",
        shardDiscoveryServiceHost = api.host, shardDiscoveryServicePort = api.port, clusterName = "two_shards", database = "", tableName = "")
    ).foreach(config => assertEquals(Seq(port, port2), new ClickHouseShardDiscovery(config).retrieveUrls().map(_.address.port)))
  }

  @Test def missingOrUnshardedTableFails(): Unit = Using.resource(systemClustersClient()) { client =>
    // A table that does not exist yields the server's own message inside an SQLException.
    assertTrue(assertThrows(classOf[SQLException], () => client.retrieveTableDdl(Db, "missing"))
      .getMessage.contains("There is no metadata file for table missing"))
    // Key lookups need a Distributed table: the Memory table plain is refused with
    // IllegalArgumentException before any key is read.
    assertTrue(assertThrows(classOf[IllegalArgumentException], () => client.retrievePrimaryKey(Db, "plain"))
      .getMessage.startsWith("Not a Distributed table"))
  }
}

object ByteHouseCeClientTest {
  private val Db = "test_bytehousececlient"

  /**
   * As `ByteHouseCeClient.createForSystemClusters` builds it, with the address mapping from the native
   * ports that system.clusters lists to the HTTP ports the JDBC driver uses.
   */
  private def systemClustersClient() = new ByteHouseCeClient(ClickHouseConfig(
    shardDiscoveryKind = SystemClusters.name, shardDiscoveryServiceHost = host, shardDiscoveryServicePort = port,
    addressMapping = Map("127.0.0.1:9000" -> s"$host:$port", "127.0.0.1:9001" -> s"$host:$port2"),
    username = Some("default"), password = Some(""), clusterName = "two_shards", database = "", tableName = ""))

  /**
   * Returns the t_local column names per server, port first then port2, each in the order
   * system.columns gives them.
   */
  private def columnsOnEachServer(): Seq[Seq[String]] = Seq(port, port2).map(p =>
    LocalClickHouse.query(s"SELECT name FROM system.columns WHERE database = '$Db' AND table = 't_local'", p).map(_.head))
}
