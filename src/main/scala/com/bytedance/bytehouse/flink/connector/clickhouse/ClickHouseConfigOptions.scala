/*
 * Converts a Flink ReadableConfig into the connector's ClickHouseConfig, reading every field from
 * a declared option. The mixed-in option traits supply the option keys, and toInternalConfig reads
 * each one once into the matching constructor argument. The only value rewritten along the way is
 * the address mapping, whose keys and values go through normalizeNetAddress. Options that may be
 * null come back wrapped in Option, and Java durations become Scala durations.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.commons._

import scala.collection.JavaConverters._
import org.apache.flink.configuration.ReadableConfig

import scala.concurrent.duration.Duration

/**
 * The common options trait is typed with ClickHouseConfig, so toInternalConfig must produce
 * exactly that type. The source, sink and ByteHouse traits add the option definitions that
 * toInternalConfig refers to by name.
 */
object ClickHouseConfigOptions
    extends ClickHouseConfigCommonOptions[ClickHouseConfig]
    with ClickHouseSourceConfigOptions
    with ClickHouseSinkConfigOptions
    with ByteHouseCeConfigOptions
    with ByteHouseCeGatewayConfigOptions {

  /**
   * replaceLast is not a method of java.lang.String, so it comes from the commons import; it is
   * applied with "|" as the target and ":" as the replacement.
   */
  private def normalizeNetAddress: String => String = s => s.replaceLast("|", ":")

  /**
   * Both sides of each pair are normalized. Because the result is again a Map, two entries that
   * normalize to the same key collapse into one, and the later entry in iteration order wins.
   */
  private def normalizeAddressMapping: Map[String, String] => Map[String, String] = {
    _.map {
      case (from, to) => (normalizeNetAddress(from), normalizeNetAddress(to))
    }
  }

  /**
   * Flink returns null for an option that is unset and has no default, so nullable options are
   * wrapped in Option(...) before any conversion. Boxed Integer and Long values are unboxed only
   * inside map, so a missing value becomes None instead of throwing on unboxing. Unwrapped fields
   * pass config.get's result through unchanged.
   */
  override def toInternalConfig(config: ReadableConfig): ClickHouseConfig = {
    // A few field names differ from their option names: table feeds tableName, and
    // metricsLogWhenIdle feeds logMetricsWhenIdle. timestampOffset is parsed from text such as "5
    // seconds" by Duration.apply, which throws NumberFormatException on an unparseable string.
    ClickHouseConfig(
      shardDiscoveryKind = config.get(shardDiscoveryKind),
      shardDiscoveryServiceHost = config.get(shardDiscoveryServiceHost),
      shardDiscoveryServicePort = config.get(shardDiscoveryServicePort),
      addressMapping = normalizeAddressMapping(config.get(addressMapping).asScala.toMap),
      apiGetConsulInfo = config.get(apiGetConsulInfo),
      apiGetShardInfo = config.get(apiGetShardInfo),
      apiAccountId = Option(config.get(apiAccountId)),
      apiUserId = Option(config.get(apiUserId)),
      authApi = config.get(authApi),
      gatewayHost = Option(config.get(gatewayHost)),
      gatewayPort = Option(config.get(gatewayPort)).map(_.intValue()),
      accessToken = Option(config.get(accessToken)),
      clusterName = config.get(clusterName),
      database = config.get(database),
      tableName = config.get(table),
      filterCondition = Option(config.get(filterCondition)),
      scanHost = Option(config.get(scanHost)),
      scanPort = config.get(scanPort),
      scanOrderBy = Option(config.get(scanOrderBy)),
      scanMaxSplitSize = config.get(scanMaxSplitSize),
      lookupAsyncScaleFactor = config.get(lookupAsyncScaleFactor),
      lookupAsyncBufferCapacity = config.get(lookupAsyncBufferCapacity),
      lookupMaxBatchSize = config.get(lookupMaxBatchSize),
      lookupMaxBatchInterval = config.get(lookupMaxBatchInterval).asScala,
      lookupBatchStragglerTimeout = config.get(lookupBatchStragglerTimeout).asScala,
      lookupBatchStrategy = config.get(lookupBatchStrategy),
      lookupCacheMaxRows = config.get(lookupCacheMaxRows),
      lookupCacheTtl = Option(config.get(lookupCacheTtl)).map(_.asScala),
      lookupCacheSkipMissingKey = config.get(lookupCacheSkipMissingKey),
      lookupMaxRetries = config.get(lookupMaxRetries),
      groupByKey = Option(config.get(groupByKey)),
      groupByExpression = Option(config.get(groupByExpression)),
      groupByNumberOfGroups = Option(config.get(groupByNumberOfGroups)).map(_.intValue()),
      partitionKey = Option(config.get(partitionKey)),
      partitionExpression = Option(config.get(partitionExpression)),
      shardingStrategy = config.get(shardingStrategy),
      shardingKey = Option(config.get(shardingKey)),
      shardingExpression = Option(config.get(shardingExpression)),
      username = Option(config.get(username)),
      password = Option(config.get(password)),
      jdbcQueryTimeout = config.get(jdbcQueryTimeout).asScala,
      jdbcCustomSettings = Option(config.get(jdbcCustomSettings)),
      jdbcLogLevel = config.get(jdbcLogLevel),
      flushInterval = config.get(flushInterval).asScala,
      flushBatchSize = config.get(flushBatchSize),
      flushQueueCapacity = config.get(flushQueueCapacity),
      flushMaxRetries = config.get(flushMaxRetries),
      jdbcMaxRetryBackoff = config.get(jdbcMaxRetryBackoff).asScala,
      flushParallelism = Option(config.get(flushParallelism)).map(_.intValue()),
      maxRowsPerSecond = Option(config.get(maxRowsPerSecond)).map(_.longValue()),
      sinkMode = Option(config.get(sinkMode)),
      isUpsert = config.get(isUpsert),
      providedUpdateColumns = Option(config.get(providedUpdateColumns)),
      timestampOffset = Option(config.get(timestampOffset)).map(Duration.apply),
      querySettings = Option(config.get(querySettings)),
      queryIdPrefix = Option(config.get(queryIdPrefix)),
      sinkDataValidationMode = config.get(sinkDataValidationMode),
      metricsUpdateInterval = config.get(metricsUpdateInterval).asScala,
      metricsLogLevel = config.get(metricsLogLevel),
      logMetricsWhenIdle = config.get(metricsLogWhenIdle),
      logInvalidFieldValue = config.get(logInvalidFieldValue),
      logQueries = config.get(logQueries),
      logRecordsIn = config.get(logRecordsIn),
      logRecordsOut = config.get(logRecordsOut),
      collapsingSignColumnName = Option(config.get(collapsingSignColumnName)),
      isCheckpointDrainBuffer = config.get(isCheckpointDrainBuffer),
      autoInferenceEnable = config.get(autoInferenceEnable),
      localTableSuffix = config.get(localTableSuffix),
      isPartialUpsertIgnoreNull = config.get(isPartialUpsertIgnoreNull),
    )
  }
}
