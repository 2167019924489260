/*
 * Flink ConfigOption definitions shared by ClickHouse connector configs, plus validation of a
 * ReadableConfig. Each option is built from a key, an optional default and a description, with
 * defaults taken from ClickHouseConfigCommonDefaults. Implementers supply toInternalConfig to turn
 * a ReadableConfig into their own config type T, and the implicit ReadableConfigOps exposes that
 * as config.toInternal. validate runs the mixed-in parent validation first and then applies this
 * trait's checks, so a config reaches conversion only after every layer accepts it.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils.{booleanOption, intOption, longOption, stringOption}
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigCommonDefaults._
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.MetricsConfigOptionsLike
import com.bytedance.bytehouse.flink.connector.clickhouse.selection.ClickHouseShardingStrategy
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcConfigOptionsLike
import org.apache.flink.configuration.{ConfigOption, ReadableConfig}

import scala.util.Try

/**
 * T is covariant, so an options object for a more specific ClickHouseConfigLike can stand in where
 * one for a broader config type is expected.
 */
trait ClickHouseConfigCommonOptions[+T <: ClickHouseConfigLike]
  extends JdbcConfigOptionsLike
  with ClickHouseSourceConfigCommonOptions
  with BatchWriterConfigOptionsLike
  with MetricsConfigOptionsLike {
  // Inside ReadableConfigOps, `this` is the wrapper, so the self alias is what lets toInternal
  // reach the enclosing trait's toInternalConfig.
  self =>

  def toInternalConfig(config: ReadableConfig): T

  implicit class ReadableConfigOps(config: ReadableConfig) {
    def toInternal: T = self.toInternalConfig(config)
  }

  val database: ConfigOption[String] = stringOption("database", None, Some("the ClickHouse database name"))

  val table: ConfigOption[String] = stringOption("table-name", None, Some("the ClickHouse table name"))

  val filterCondition: ConfigOption[String] = stringOption("filter-condition", None, Some("Filter condition for reading from ClickHouse table"))

  val autoInferenceEnable: ConfigOption[java.lang.Boolean] = booleanOption(
    "auto-inference.enable",
    Some(DefaultAutoInferenceEnable),
    Some("enable automatic inference for ClickHouse table")
  )

  val groupByKey: ConfigOption[String] = stringOption(
    "sink.group-by.key",
    None,
    Some("the key fields for grouping records prior to sink, separated by commas.")
  )

  /**
   * The description reads groupByKey.key while this val is being initialised. Trait vals
   * initialise in declaration order, so groupByKey must stay above this line, or it is still null
   * here and the access throws.
   */
  val groupByExpression: ConfigOption[String] = stringOption(
    "sink.group-by.expression",
    None,
    Some("the expression for grouping records prior to sink. " +
      "If there is any field names involved in the expression, " +
      s"they must be declared in '${groupByKey.key}'.")
  )

  val groupByNumberOfGroups: ConfigOption[Integer] = intOption(
    "sink.group-by.number-of-groups",
    None,
    Some("the designated number of groups for pre-sink grouping of records")
  )

  val partitionKey: ConfigOption[String] = stringOption(
    "sink.partition.key",
    None,
    Some("the key fields for partitioning records during batch flush, separated by commas.")
  )

  /**
   * The description reads partitionKey.key, so partitionKey must keep being declared before this
   * val for the same initialisation-order reason.
   */
  val partitionExpression: ConfigOption[String] = stringOption(
    "sink.partition.expression",
    None,
    Some("the expression for partitioning records during batch flush. " +
      "If there is any field names involved in the expression, " +
      s"they must be declared in '${partitionKey.key}'.")
  )

  val maxPartitionsPerBatch: ConfigOption[Integer] = intOption(
    "bytehouse.storage.max-partitions-per-batch",
    None,
    Some("maximum allowed number of partitions per batch")
  )

  val shardingStrategy: ConfigOption[String] = stringOption(
    "sharding-strategy",
    Some(DefaultShardingStrategy),
    Some(s"the ClickHouse distributed sharding strategy")
  )

  val shardingKey: ConfigOption[String] = stringOption(
    "sharding-key",
    None,
    Some("the key fields for hash sharding")
  )

  val shardingExpression: ConfigOption[String] = stringOption(
    "sharding-expression",
    None,
    Some("the expression for hash sharding")
  )

  val flushParallelism: ConfigOption[Integer] = intOption(
    "sink.parallelism",
    None,
    Some("the maximum parallelism of flushing data into ClickHouse")
  )

  /**
   * There is no default, so the option is unset unless configured. Per its description, a value
   * such as 0 or -1 turns the rate limit off.
   */
  val maxRowsPerSecond: ConfigOption[java.lang.Long] = longOption(
    "max-rows-per-second",
    None,
    Some("the maximum number of rows that can be ingested per second. " +
      "If set to a non-positive value, the rate limit is disabled.")
  )

  val logQueries: ConfigOption[java.lang.Boolean] = booleanOption(
    "clickhouse.query.enable-log",
    Some(DefaultLogQueries),
    Some("enable server logging for ByteHouse queries")
  )

  val logInvalidFieldValue: ConfigOption[java.lang.Boolean] = booleanOption(
    "sink.enable-log-invalid-field-value",
    Some(DefaultLogInvalidFieldValue),
    Some("enable logging for invalid field value if detected")
  )

  val timestampOffset: ConfigOption[String] = stringOption(
    "timestamp-offset",
    None,
    Some("the add-on temporal offset for timestamp data")
  )

  val querySettings: ConfigOption[String] = stringOption(
    "clickhouse.query.settings",
    None,
    Some("the settings to be applied to ClickHouse query statements")
  )

  val queryIdPrefix: ConfigOption[String] = stringOption(
    "clickhouse.query.id-prefix",
    DefaultQueryIdPrefix,
    Some("the prefix of query ID")
  )

  /**
   * super.validate resolves through the linearisation of the mixed-in option traits. Because
   * Try.map catches non-fatal exceptions, each throw below becomes a Failure instead of escaping.
   */
  override def validate(config: ReadableConfig): Try[ReadableConfig] = super.validate(config)
    .map { validConfig =>
      val shardingStrategyConfig = validConfig.get(shardingStrategy)
      // The value falls back to DefaultShardingStrategy when unset, so only an explicitly
      // configured name can fail here. A misspelt strategy name, for example, is rejected.
      if (!ClickHouseShardingStrategy.containsName(shardingStrategyConfig)) {
        throw new IllegalArgumentException(s"Unknown ClickHouse sharding strategy: $shardingStrategyConfig")
      }

      // The table option has no default, so a missing table name is caught only by this check. The
      // database option is not checked here.
      if (!validConfig.getOptional(table).isPresent) {
        throw new IllegalArgumentException(s"Missing ClickHouse table name")
      }

      // On success, the same config is returned unchanged, wrapped in Success.
      validConfig
    }
}
