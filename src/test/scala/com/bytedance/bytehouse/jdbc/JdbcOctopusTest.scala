/*
 * Checks the JDBC connection and statement octopuses against two local ClickHouse servers. Each
 * arm must get its own session with the custom settings applied, table lookup and DDL retrieval
 * must work through them, and a connection whose SETs fail must be closed before the retry.
 * FirstReadOnlyDriver forces that failure, and the companion object supplies the shard URLs, the
 * config and the session trait.
 */
package com.bytedance.bytehouse.jdbc

import java.sql.Connection
import java.util.{Properties, UUID}

import com.bytedance.bytehouse.{ByteHouseConstants, LocalClickHouse}
import com.bytedance.bytehouse.commons.Properties.{PropertiesType, PropertiesTypeOps}
import com.bytedance.bytehouse.commons.net.{NetAddress, SchemedNetAddress}
import org.apache.logging.log4j.Level
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import ru.yandex.clickhouse.{ClickHouseConnection, ClickHouseDriver}

import scala.collection.mutable
import scala.util.Using

class JdbcOctopusTest {
  import JdbcOctopusTest._

  @Test def oneSessionPerShardWithCustomSettings(): Unit = {
    LocalClickHouse.assumeServer()
    // Both servers get the same table, since there is one shard URL for each server.
    Seq(LocalClickHouse.port, LocalClickHouse.port2).foreach { port =>
      LocalClickHouse.execute(s"CREATE DATABASE IF NOT EXISTS $Db", s"DROP TABLE IF EXISTS $Db.t",
        s"CREATE TABLE $Db.t (id UInt8) ENGINE = Memory")(port)
    }
    // The quoted value 'a,b:c' contains a comma, so custom_settings must not be split inside
    // quotes. format_schema must come back as a,b:c.
    val config = new TestConfig(PropertiesType("compress" -> "false",
      "custom_settings" -> "max_threads=3,common_table_type=LOCAL,format_schema='a,b:c'"))
    implicit val connections: JdbcConnectionOctopus[ClickHouseDriver] =
      new JdbcConnectionOctopus[ClickHouseDriver](() => shardUrls, config) with SessionPerConnection
    val statements = new JdbcStatementOctopus[ClickHouseDriver](() => shardUrls, config) with SessionPerConnection
    try {
      // For each arm, the expected values are the port marked local in system.clusters, then
      // format_schema and max_threads in name order. This shows that each shard's session got both
      // settings.
      assertEquals(Seq(Seq("9000", "a,b:c", "3"), Seq("9001", "a,b:c", "3")), connections.arms.map(_.op(_ => {})(c => rows(c(),
        "SELECT port FROM system.clusters WHERE cluster = 'two_shards' AND is_local") ++ rows(c(),
        "SELECT value FROM system.settings WHERE name IN ('format_schema', 'max_threads') ORDER BY name"))))
      assertTrue(JdbcOpsUtils.existsTable("t"))
      assertFalse(JdbcOpsUtils.existsTable("missing"))
      assertTrue(JdbcOpsUtils.retrieveTableDdl(statements, Db, "t").contains("ENGINE = Memory"))
    } finally {
      connections.close()
      statements.close()
    }
  }

  @Test def aConnectionWhoseSettingFailsIsClosedBeforeTheRetry(): Unit = {
    LocalClickHouse.assumeServer()
    LocalClickHouse.execute(s"CREATE DATABASE IF NOT EXISTS $Db")(LocalClickHouse.port)
    val config = new TestConfig(PropertiesType("compress" -> "false", "custom_settings" -> "max_threads=3"))
    val statements = new JdbcStatementOctopus[FirstReadOnlyDriver](() => shardUrls.take(1), config)
      with SessionPerConnection
    try {
      assertEquals(Seq("3"), statements.arms.head.op(_ => {})(s => rows(s().getConnection,
        "SELECT value FROM system.settings WHERE name = 'max_threads'")))
      // The first connection, where SET failed under the readonly profile, is closed, while the
      // retry's connection is still open.
      assertEquals(Seq(true, false), FirstReadOnlyDriver.connections.map(_.isClosed))
    } finally statements.close()
  }
}

/** Opens its first connection with the read-only profile, so the SETs on it fail. */
class FirstReadOnlyDriver extends ClickHouseDriver {
  override def connect(url: String, info: Properties): ClickHouseConnection = {
    // Copies info so the profile override does not change the caller's Properties.
    val properties = new Properties()
    properties.putAll(info)
    // connections is shared by every instance and only ever appended to, so only the first connect
    // in the JVM gets the readonly profile.
    if (FirstReadOnlyDriver.connections.isEmpty) properties.setProperty("profile", "readonly")
    val conn = super.connect(url, properties)
    FirstReadOnlyDriver.connections += conn
    conn
  }
}

object FirstReadOnlyDriver {
  val connections: mutable.Buffer[ClickHouseConnection] = mutable.Buffer.empty
}

object JdbcOctopusTest {
  private val Db = "test_jdbc_octopus"

  private def shardUrls: Seq[SchemedNetAddress] = Seq(LocalClickHouse.port, LocalClickHouse.port2)
    .map(port => NetAddress(LocalClickHouse.host, port).schemedBy(ByteHouseConstants.ClickHouseJdbcScheme))

  private def rows(conn: Connection, sql: String): Seq[String] =
    Using.resource(conn.createStatement().executeQuery(sql)) { rs =>
      // toVector reads every row before Using closes the result set, because a lazy iterator would
      // be read after the close.
      Iterator.continually(rs).takeWhile(_.next()).map(_.getString(1)).toVector
    }

  private final class TestConfig(properties: PropertiesType)
    extends JdbcOctopus.Config(Db, None, Level.INFO, properties) {
    /**
     * Returns a TestConfig so that copies keep this subclass.
     */
    override def copyWith(newProps: PropertiesType): JdbcOctopus.Config = new TestConfig(newProps)
  }

  /** SET needs a session on this server, one per connection. */
  private trait SessionPerConnection extends JdbcAddressBuilder {
    override def jdbcProperties(url: SchemedNetAddress): PropertiesType =
      // A fresh UUID on each call, so no two connections share a session.
      super.jdbcProperties(url).addProp("session_id", UUID.randomUUID().toString)
  }
}
