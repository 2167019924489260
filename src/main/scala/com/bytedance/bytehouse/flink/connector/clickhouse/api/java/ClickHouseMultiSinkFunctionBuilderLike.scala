/*
 * Builds a multi-table ClickHouse sink function through an immutable fluent builder. Each setter
 * checks its argument, derives a changed ClickHouseConfig with the case-class copy, and passes it
 * through `|>` to the subclass's copy, which wraps it in a new builder. The builder it was called
 * on keeps its old config, so callers must chain or keep the returned value; a discarded result
 * has no effect. build hands the settings gathered so far to buildSinkFunction, which in the
 * concrete class pairs them with a table cache, a cleanup interval and the record serializer.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.api.java

import com.bytedance.bytehouse.commons.{Builder0, JavaDurationOps, Preconditions}
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.connector.clickhouse.{CeTableCache, ClickHouseConfig, ClickHouseMultiSinkFunction}
import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractClickHouseMultiSinkFunction.RecordSerializer
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig.{MinFlushBatchSize, MinFlushInterval, MinFlushQueueCapacity}

import java.time.{Duration => JDuration}
import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration

/**
 * Sealed, so every implementation of these setters lives in this file; the only one here is
 * ClickHouseMultiSinkFunctionBuilder.
 */
sealed trait ClickHouseMultiSinkFunctionBuilderLike[IN]
    extends Builder0[ClickHouseMultiSinkFunction[IN]] {

  /**
   * The settings gathered so far; each builder holds its own instance and setters never change it
   * in place.
   */
  protected val config: ClickHouseConfig
  /**
   * Every setter ends by passing its new config here, so the implementation decides what else,
   * such as the serializer, is carried into the new builder.
   */
  protected def copy(newConfig: ClickHouseConfig): ClickHouseMultiSinkFunctionBuilderLike[IN]

  /**
   * Final, so every build goes through buildSinkFunction; no check across fields happens here,
   * only the per-setter checks made earlier.
   */
  override final def build(): ClickHouseMultiSinkFunction[IN] =
    buildSinkFunction()

  protected def buildSinkFunction(): ClickHouseMultiSinkFunction[IN]

  final def withClickHouseKind(clickhouseKind: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(clickhouseKind = Preconditions.checkNonBlank(clickhouseKind)) |> copy

  final def withShardDiscoveryKind(kind: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(shardDiscoveryKind = Preconditions.checkNonBlank(kind)) |> copy

  /**
   * Host and port are always set together; a blank host fails before any config is copied.
   */
  final def withShardDiscoveryService(host: String, port: Int): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(
      shardDiscoveryServiceHost = Preconditions.checkNonBlank(host),
      shardDiscoveryServicePort = Preconditions.checkNotNull(port)
    ) |> copy

  /**
   * asScala.toMap copies the Java map into an immutable Scala map, so later changes to the
   * caller's Java map do not reach the config.
   */
  final def withAddressMapping(map: java.util.Map[String, String]): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    withAddressMapping(Preconditions.checkNotNull(map).asScala.toMap)

  final def withAddressMapping(map: Map[String, String]): ClickHouseMultiSinkFunctionBuilderLike[IN] = {
    val addressMapping = Preconditions.checkNotNull(map)
    config.copy(addressMapping = addressMapping) |> copy
  }

  final def withApiGetConsulInfo(api: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(apiGetConsulInfo = Preconditions.checkNonBlank(api)) |> copy

  final def withApiGetShardInfo(api: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(apiGetShardInfo = Preconditions.checkNonBlank(api)) |> copy

  /**
   * Only null is rejected here; an empty account id is kept as Some(""), unlike the setters that
   * use checkNonBlank.
   */
  final def withApiAccount(accountId: String): ClickHouseMultiSinkFunctionBuilderLike[IN] = {
    val apiAccountId = Some(Preconditions.checkNotNull(accountId))
    config.copy(apiAccountId = apiAccountId) |> copy
  }

  final def withApiUserId(userId: String): ClickHouseMultiSinkFunctionBuilderLike[IN] = {
    val apiUserId = Some(Preconditions.checkNotNull(userId))
    config.copy(apiUserId = apiUserId) |> copy
  }

  final def withAuthApi(auth: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(authApi = Preconditions.checkNotNull(auth)) |> copy

  /**
   * Sets only the host; gatewayPort keeps whatever value the config already had.
   */
  final def withGateway(host: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(gatewayHost = Some(Preconditions.checkNonBlank(host))) |> copy

  final def withGateway(host: String, port: Int): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(
      gatewayHost = Some(Preconditions.checkNonBlank(host)),
      gatewayPort = Some(Preconditions.checkNotNull(port))
    ) |> copy

  final def withAccessToken(token: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(accessToken = Some(Preconditions.checkNonBlank(token))) |> copy

  /** Customize partition key. */
  final def withPartitionKey(key: String): ClickHouseMultiSinkFunctionBuilderLike[IN] = {
    // An empty key fails the require with IllegalArgumentException before the config is copied.
    require(key.nonEmpty)
    config.copy(partitionKey = Some(key)) |> copy
  }

  final def withPartitionExpression(key: String, expr: String): ClickHouseMultiSinkFunctionBuilderLike[IN] = {
    require(expr.nonEmpty)
    // Checks the expression first, then sets the key through withPartitionKey and copies that
    // builder's config, so key and expression arrive together in one result.
    withPartitionKey(key).config.copy(partitionExpression = Some(expr)) |> copy
  }

  final def withShardingStrategy(strategy: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(shardingStrategy = Preconditions.checkNonBlank(strategy)) |> copy

  /** Customize sharding key, will set strategy to `HASH`.
    */
  final def withShardingKey(key: String): ClickHouseMultiSinkFunctionBuilderLike[IN] = {
    require(key.nonEmpty)
    // Overwrites shardingStrategy with "HASH"; a later withShardingStrategy call replaces it
    // again, so the order of the two calls decides the strategy.
    config.copy(shardingStrategy = "HASH", shardingKey = Some(key)) |> copy
  }

  final def withShardingExpression(key: String, expr: String): ClickHouseMultiSinkFunctionBuilderLike[IN] = {
    require(expr.nonEmpty)
    // Like withPartitionExpression: the expression is checked, the key is set with strategy HASH,
    // then the expression is added on top of that config.
    withShardingKey(key).config.copy(shardingExpression = Some(expr)) |> copy
  }

  final def withAccount(username: String, password: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(
      username = Some(Preconditions.checkNonBlank(username)),
      password = Some(Preconditions.checkNonBlank(password))
    ) |> copy

  final def withJdbcQueryTimeout(queryTimeout: JDuration): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    // The Java duration is converted to a Scala duration, the type the config stores.
    config.copy(jdbcQueryTimeout = Preconditions.checkNotNull(queryTimeout).asScala) |> copy

  final def withJdbcCustomSettings(settings: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(jdbcCustomSettings = Some(Preconditions.checkNotNull(settings))) |> copy

  final def withJdbcQueryTimeoutSeconds(timeoutSeconds: Long): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    withJdbcQueryTimeout(JDuration.ofSeconds(Preconditions.checkNotNull(timeoutSeconds)))

  /**
   * The converted interval must be at least MinFlushInterval, or checkArgument rejects it and
   * nothing is copied.
   */
  final def withFlushInterval(flushInterval: JDuration): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    flushInterval.asScala.pipe { interval =>
      config.copy(flushInterval = Preconditions
        .checkArgument(interval, (x: Duration) => x >= MinFlushInterval))
    } |> copy

  final def withFlushIntervalMillis(intervalMillis: Long): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    // Converts milliseconds to a Java duration first, so 1500 becomes 1.5 seconds and still faces
    // the MinFlushInterval check in withFlushInterval.
    withFlushInterval(JDuration.ofMillis(Preconditions.checkNotNull(intervalMillis)))

  final def withFlushBatchSize(batchSize: Int): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    // The batch size must be at least MinFlushBatchSize.
    config.copy(flushBatchSize = Preconditions.checkArgument(batchSize, (x: Int) => x >= MinFlushBatchSize)) |> copy

  final def withFlushQueueCapacity(queueCapacity: Int): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    // The queue capacity must be at least MinFlushQueueCapacity.
    config.copy(
      flushQueueCapacity = Preconditions.checkArgument(queueCapacity, (x: Int) => x >= MinFlushQueueCapacity)
    ) |> copy

  final def withFlushMaxRetries(maxRetries: Int): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    // No range check is made here, so any Int is stored as the retry count.
    config.copy(flushMaxRetries = Preconditions.checkNotNull(maxRetries)) |> copy

  final def withJdbcMaxRetryBackoff(maxBackoff: JDuration): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    // Zero is accepted; only a negative backoff fails the check.
    maxBackoff.asScala.pipe { backoff =>
      config.copy(jdbcMaxRetryBackoff = Preconditions
        .checkArgument(backoff, (x: Duration) => x >= Duration.Zero))
    } |> copy

  final def withJdbcMaxRetryBackoffMillis(maxBackoffMillis: Long): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    withJdbcMaxRetryBackoff(JDuration.ofMillis(Preconditions.checkNotNull(maxBackoffMillis)))

  final def withFlushParallelism(parallelism: Int): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    // Stored as Some without a range check; leaving it unset keeps the config's existing value.
    config.copy(flushParallelism = Some(Preconditions.checkNotNull(parallelism))) |> copy

  final def withMaxRowsPerSecond(maxRowsPerSecond: Long): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(maxRowsPerSecond = Some(Preconditions.checkNotNull(maxRowsPerSecond))) |> copy

  final def withSinkMode(sinkModeStr: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    // Option maps null to None, so passing null clears the sink mode; blank strings are stored as
    // given.
    config.copy(sinkMode = Option(sinkModeStr)) |> copy

  /** @param updateColumns
    *   - can be empty string
    */
  final def withProvidedUpdateColumns(updateColumns: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    // Null clears the setting, while an empty string becomes Some("") and so stays distinct from
    // unset.
    config.copy(providedUpdateColumns = Option(updateColumns)) |> copy

  final def withTimestampOffset(offset: JDuration): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    // A null offset clears the setting; otherwise the Java duration is converted and wrapped.
    config.copy(timestampOffset = Option(offset).map(_.asScala)) |> copy

  final def withTimestampOffsetMillis(offsetMillis: Long): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    // This variant always yields a defined offset, since a Long cannot be null.
    withTimestampOffset(JDuration.ofMillis(Preconditions.checkNotNull(offsetMillis)))

  final def withQuerySettings(querySettings: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(querySettings = Option(querySettings)) |> copy

  final def withQueryIdPrefix(queryIdPrefix: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(queryIdPrefix = Option(queryIdPrefix)) |> copy

  final def withSinkDataValidationMode(mode: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    // Only null is rejected; the mode string is not matched against any set of values here.
    config.copy(sinkDataValidationMode = Preconditions.checkNotNull(mode)) |> copy

  final def enablePartialUpsertIgnoreNull(enable: Boolean): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(isPartialUpsertIgnoreNull = Preconditions.checkNotNull(enable)) |> copy

  final def withMetricsUpdateInterval(updateInterval: JDuration): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    updateInterval.asScala.pipe { interval =>
      // checkArgument rejects a duration that is not finite.
      config.copy(metricsUpdateInterval = Preconditions
        .checkArgument(interval, (x: Duration) => x.isFinite))
    } |> copy

  final def withMetricsUpdateIntervalMillis(intervalMillis: Long): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    withMetricsUpdateInterval(JDuration.ofMillis(Preconditions.checkNotNull(intervalMillis)))

  final def withMetricsLogLevel(level: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(metricsLogLevel = Preconditions.checkNonBlank(level)) |> copy

  final def withLogMetricsWhenIdle(willLog: Boolean): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(logMetricsWhenIdle = willLog) |> copy

  final def enableLogQueries(): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    // There is no matching call to switch this flag off again; a builder that never calls this
    // keeps the config's existing value.
    config.copy(logQueries = true) |> copy

  final def enableLogInvalidFieldValue(): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    // Same one-way switch as enableLogQueries.
    config.copy(logInvalidFieldValue = true) |> copy

  final def logRecordsIn(enable: Boolean): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(logRecordsIn = enable) |> copy

  final def logRecordsOut(enable: Boolean): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(logRecordsOut = enable) |> copy

  final def withCollapsingSignColumnName(columnName: String): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(collapsingSignColumnName = Some(Preconditions.checkNonBlank(columnName))) |> copy

  final def waitForCheckpointDrainBuffer(enable: Boolean): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    // Unlike the enable* methods, this takes a Boolean and can set the flag either way.
    config.copy(isCheckpointDrainBuffer = enable) |> copy

  final def withAutoInferenceEnable(enable: Boolean): ClickHouseMultiSinkFunctionBuilderLike[IN] =
    config.copy(autoInferenceEnable = enable) |> copy
}

/**
 * Builds the sink of the tables of the cluster `clusterName` that the records name; `serializer`
 * turns each record into its table row (or DDL).
 */
final class ClickHouseMultiSinkFunctionBuilder[IN] private (
    serializer: RecordSerializer[IN],
    override protected val config: ClickHouseConfig)
  extends ClickHouseMultiSinkFunctionBuilderLike[IN] {

  // Each table gets a copy of the config naming its database and table.
  def this(clusterName: String, serializer: RecordSerializer[IN]) = this(
    Preconditions.checkNotNull(serializer),
    ClickHouseConfig(clusterName = Preconditions.checkNonBlank(clusterName), database = null, tableName = null))

  /**
   * Carries the serializer over unchanged, so the serializer given to the constructor stays fixed
   * for every builder derived from it.
   */
  override protected def copy(newConfig: ClickHouseConfig): ClickHouseMultiSinkFunctionBuilder[IN] =
    new ClickHouseMultiSinkFunctionBuilder(serializer, newConfig)

  /**
   * Each call builds a fresh CeTableCache from the current config, so two sinks built from one
   * builder do not share a cache.
   */
  override protected def buildSinkFunction(): ClickHouseMultiSinkFunction[IN] =
    new ClickHouseMultiSinkFunction(config, CeTableCache(config), ClickHouseMultiSinkFunctionBuilder.DefaultCleanupInterval, serializer)
}

/**
 * The companion holds the default that buildSinkFunction passes as the cleanup interval.
 */
object ClickHouseMultiSinkFunctionBuilder {
  /** How long the output format of a table may stay idle before it is closed. */
  final val DefaultCleanupInterval: Duration = Duration(10, "minutes")
}
