package com.bytedance.bytehouse.flink.connector.clickhouse.util

import java.sql.Driver

import com.bytedance.bytehouse.commons.Properties.{PropertiesType, PropertiesTypeOps}
import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.{ClickHouseJdbcConnectionOctopus, ClickHouseJdbcStatementOctopus}
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery
import com.bytedance.bytehouse.jdbc.{JdbcOctopus, JdbcStatementOctopus}
import org.apache.logging.log4j.Level

object ClickHouseUtils {

  final val PasswordProperty = "password"

  /**
   * The driver properties come from the options: credentials, the session settings (applied as
   * SETs on each connection, with log_queries=1 where logQueries asks for the server's query log, as
   * the driver has no property for it), and the query timeout as the socket timeout. Response
   * compression is off, as some server builds send it in a form the driver cannot read.
   */
  def getJdbcConfig(config: ClickHouseConfig): JdbcOctopus.Config = new ClickHouseJdbcConfig(
    config.database,
    config.queryIdPrefix,
    config.typedJdbcLogLevel,
    PropertiesType("socket_timeout" -> config.jdbcQueryTimeout.toMillis, "compress" -> false)
      .addOptionalProp("user", config.username)
      .addOptionalProp(PasswordProperty, config.password)
      .addOptionalProp("custom_settings",
        (config.jdbcCustomSettings ++ Option.when(config.logQueries)("log_queries=1")).reduceOption(_ + "," + _)))

  /**
   * A statement on each shard of the table, or on the given server only. The driver type is only
   * nominal, so callers without a class tag can name it.
   */
  def getServerJdbcStatement[T <: Driver](address: Option[SchemedNetAddress], config: ClickHouseConfig): JdbcStatementOctopus[T] =
    new ClickHouseJdbcStatementOctopus(
      () => address.map(Seq(_)).getOrElse(new ClickHouseShardDiscovery(config).retrieveUrls()),
      getJdbcConfig(config)
    ).asInstanceOf[JdbcStatementOctopus[T]]

  def getJdbcConnection(config: ClickHouseConfig, jdbcConfig: JdbcOctopus.Config): ClickHouseJdbcConnectionOctopus =
    new ClickHouseJdbcConnectionOctopus(() => new ClickHouseShardDiscovery(config).retrieveUrls(), jdbcConfig)

  /**
   * Logs the password as a placeholder.
   */
  private final class ClickHouseJdbcConfig(database: String, queryIdPrefix: Option[String], jdbcLogLevel: Level, properties: PropertiesType)
    extends JdbcOctopus.Config(database, queryIdPrefix, jdbcLogLevel, properties) {

    override def desensitizedProperties: PropertiesType =
      properties.map { case (k, v) => k -> (if (k == PasswordProperty) JdbcOctopus.Config.SensitivePlaceholder else v) }

    override def copyWith(newProps: PropertiesType): JdbcOctopus.Config =
      new ClickHouseJdbcConfig(database, queryIdPrefix, jdbcLogLevel, newProps)
  }
}
