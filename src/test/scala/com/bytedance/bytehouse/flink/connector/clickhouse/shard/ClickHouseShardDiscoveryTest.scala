/*
 * Tests how the connector finds cluster shards and opens one JDBC connection per shard. It covers
 * discovery from system.clusters, with native addresses rewritten through the address mapping. It
 * also checks that each pooled connection reaches a different shard and carries the custom JDBC
 * settings. Last, it reads the shard list from an HTTP stub whose path is set by an option, using
 * a config built the way a Flink table would build it.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import com.bytedance.bytehouse.LocalClickHouse
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.flink.connector.clickhouse.{ClickHouseConfig, ClickHouseConfigOptions}
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseUtils
import com.bytedance.bytehouse.stubs.ShardApiStub
import org.apache.flink.configuration.Configuration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ClickHouseShardDiscoveryTest {
  import LocalClickHouse.{host, port, port2}

  // system.clusters lists the native TCP ports; JDBC talks to the HTTP ports
  private val config = ClickHouseConfig(
    clusterName = "two_shards", database = "default", tableName = "t",
    shardDiscoveryServiceHost = host, shardDiscoveryServicePort = port,
    addressMapping = Map("127.0.0.1:9000" -> s"$host:$port", "127.0.0.1:9001" -> s"$host:$port2"),
    jdbcCustomSettings = Some("max_threads=3"))

  /**
   * The URLs come back in shard order, each native address replaced by its mapped host and port.
   */
  @Test def systemClustersGiveOneMappedUrlPerShard(): Unit = {
    LocalClickHouse.assumeServer()
    assertEquals(Seq(s"clickhouse://$host:$port", s"clickhouse://$host:$port2"),
      new ClickHouseShardDiscovery(config).retrieveUrls().map(_.toString))
  }

  @Test def poolRunsAQueryOnEachShardInItsSession(): Unit = {
    LocalClickHouse.assumeServer()
    // The `is_local` row names the shard of the server that answers. The subquery shows the
    // session's `max_threads`, which should be the value from `jdbcCustomSettings`.
    val sql = "SELECT shard_num, (SELECT value FROM system.settings WHERE name = 'max_threads') " +
      "FROM system.clusters WHERE cluster = 'two_shards' AND is_local"
    val rows = Using.resource(ClickHouseUtils.getJdbcConnection(config, ClickHouseUtils.getJdbcConfig(config))) { pool =>
      // Runs the query once per arm of the pool and collects each arm's (shard number,
      // max_threads) pair.
      pool.arms.map(_.op(_ => {})(c => Using.resource(c().createStatement().executeQuery(sql)) { rs =>
        rs.next()
        (rs.getInt(1), rs.getString(2))
      }))
    }
    // Shards 1 and 2 each appear once, both with 3, so each arm is bound to its own shard and
    // carries the custom setting.
    assertEquals(Vector(1 -> "3", 2 -> "3"), rows)
  }

  @Test def doradoKindTakesTheShardInfoPathOption(): Unit = {
    LocalClickHouse.assumeServer()
    // The stub serves the two server addresses under the same path that `api.get-shard-info`
    // names, so discovery succeeds only if that option is used.
    Using.resource(new ShardApiStub(Seq(host -> port, host -> port2), "/dorado/shards")) { api =>
      val options = Map("database" -> "default", "table-name" -> "t", "cluster-name" -> "two_shards",
        "shard-discovery.kind" -> "dorado-api-clusters", "api.get-shard-info" -> "/dorado/shards",
        "shard-discovery.service.host" -> api.host, "shard-discovery.service.port" -> api.port.toString)
      val config = ClickHouseConfigOptions.toInternalConfig(Configuration.fromMap(options.asJava))
      // Only the ports are compared, in the order the stub lists them.
      assertEquals(Seq(port, port2), new ClickHouseShardDiscovery(config).retrieveUrls().map(_.address.port))
    }
  }
}
