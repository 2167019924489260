package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import java.util.UUID

import com.bytedance.bytehouse.commons.Properties.{PropertiesType, PropertiesTypeOps}
import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.jdbc._
import ru.yandex.clickhouse.ClickHouseDriver

/**
 * Gives each connection its own server session, so the SETs of the custom settings apply to it.
 */
trait ClickHouseJdbcSession extends JdbcAddressBuilder {
  override def jdbcProperties(url: SchemedNetAddress): PropertiesType =
    super.jdbcProperties(url).addProp("session_id", UUID.randomUUID().toString)
}

/** One JDBC connection per shard. */
final class ClickHouseJdbcConnectionOctopus(getShardUrls: () => Seq[SchemedNetAddress], jdbcConfig: JdbcOctopus.Config)
  extends JdbcConnectionOctopus[ClickHouseDriver](getShardUrls, jdbcConfig) with ClickHouseJdbcSession

/** One JDBC statement per shard. */
final class ClickHouseJdbcStatementOctopus(getShardUrls: () => Seq[SchemedNetAddress], jdbcConfig: JdbcOctopus.Config)
  extends JdbcStatementOctopus[ClickHouseDriver](getShardUrls, jdbcConfig) with ClickHouseJdbcSession

/** The same prepared statement on each shard. */
final class ClickHouseJdbcPreparedStatementOctopus(stmt: JdbcPreparedStatement,
                                                   getShardUrls: () => Seq[SchemedNetAddress],
                                                   jdbcConfig: JdbcOctopus.Config)
  extends JdbcPreparedStatementOctopus[ClickHouseDriver](stmt, getShardUrls, jdbcConfig) with ClickHouseJdbcSession
