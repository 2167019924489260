/*
 * Checks that ClickHouseConfigOptions.validate turns Flink table options into the expected
 * ClickHouseConfig, and that ClickHouseUtils derives JDBC properties from that config. It also
 * checks that an absent table name or unknown sharding strategy is refused with a specific
 * message.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigOptions._
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseUtils
import org.apache.flink.configuration.Configuration
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

class ClickHouseConfigOptionsTest {

  private val options = Map(
    "connector" -> "clickhouse",
    "database" -> "db",
    "table-name" -> "t",
    "cluster-name" -> "two_shards",
    "shard-discovery.service.host" -> "ch1",
    "shard-discovery.address-mapping" -> "10.0.0.1|9000:ch1|8123,10.0.0.2|9000:ch2|8123",
    "sharding-strategy" -> "hash",
    "sharding-key" -> "id",
    "username" -> "u",
    "password" -> "secret",
    "jdbc.query-timeout" -> "30 s",
    "sink.flush.batch-size" -> "500",
    "sink.group-by.key" -> "id",
    "timestamp-offset" -> "8 hours",
    "metrics.log-when-idle" -> "false")

  private def validated(opts: Map[String, String]) =
    // validate must succeed (.get throws otherwise) before toInternal produces the
    // ClickHouseConfig.
    ClickHouseConfigOptions.validate(Configuration.fromMap(opts.asJava)).get.toInternal

  @Test def optionsValidateIntoConfig(): Unit = {
    val config = validated(options)
    // Duration strings are parsed ("30 s" to 30.seconds, "8 hours" to 8.hours); every field left
    // out here must equal its default for the comparison to hold.
    assertEquals(ClickHouseConfig(
      clusterName = "two_shards", database = "db", tableName = "t",
      shardDiscoveryServiceHost = "ch1",
      addressMapping = Map("10.0.0.1:9000" -> "ch1:8123", "10.0.0.2:9000" -> "ch2:8123"),
      shardingStrategy = "hash", shardingKey = Some("id"),
      username = Some("u"), password = Some("secret"),
      jdbcQueryTimeout = 30.seconds, flushBatchSize = 500, groupByKey = Some("id"),
      timestampOffset = Some(8.hours), logMetricsWhenIdle = false), config)
    val jdbcConfig = ClickHouseUtils.getJdbcConfig(config)
    // The query timeout reaches the driver as socket_timeout in milliseconds (30 s gives 30000),
    // and compression is off.
    assertEquals(Seq("u", "secret", 30000L, false), Seq("user", "password", "socket_timeout", "compress").map(jdbcConfig.properties))
    // The password shows as "####" in the desensitized view, also on a copy made from the same
    // properties.
    assertEquals("####", jdbcConfig.copyWith(jdbcConfig.properties).desensitizedProperties("password"))
  }

  @Test def invalidOptionsAreRefused(): Unit = {
    assertEquals("Missing ClickHouse table name",
      assertThrows(classOf[IllegalArgumentException], () => validated(options - "table-name")).getMessage)
    // Lowercase "hash" was accepted above; an unknown name is echoed in the message as given.
    assertEquals("Unknown ClickHouse sharding strategy: MODULO",
      assertThrows(classOf[IllegalArgumentException], () => validated(options + ("sharding-strategy" -> "MODULO"))).getMessage)
  }
}
