/*
 * Declares which table options a Flink connector factory accepts; the factory builds both table
 * sources and table sinks. Every option comes from the ClickHouseConfigCommonOptions passed to the
 * constructor, so passing a different options object changes the accepted keys without overriding
 * either method. The required and optional sets together make up every key Flink's validation
 * allows. Concrete subclasses supply the remaining factory methods.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.sink.DynamicTableSinkEnrichment
import org.apache.flink.configuration.ConfigOption
import org.apache.flink.table.factories.{DynamicTableSinkFactory, DynamicTableSourceFactory}

import java.util.{Set => JSet}
import scala.collection.JavaConverters._

/**
 * configOptions is protected so subclasses can read the same option objects when they build
 * sources and sinks. The wildcard lets any parameterization of the options type be passed in.
 */
abstract class AbstractClickHouseTableFactory(protected val configOptions: ClickHouseConfigCommonOptions[_])
  extends DynamicTableSourceFactory with DynamicTableSinkFactory with DynamicTableSinkEnrichment {

  /**
   * Flink's factory validation reports a table whose definition lacks either of these.
   */
  override def requiredOptions(): JSet[ConfigOption[_]] = {
    // The Scala Set is turned into the java.util.Set that Flink's factory interface returns.
    Set[ConfigOption[_]](
      configOptions.database,
      configOptions.table
    ).asJava
  }

  /**
   * Every option that subclasses read must be declared here or in requiredOptions. Flink's factory
   * helper rejects keys declared in neither. Building a Set removes any option listed twice.
   */
  override def optionalOptions(): JSet[ConfigOption[_]] = {
    // One set serves source and sink alike, covering connection, scan, lookup, grouping,
    // partitioning, flush, logging and query options.
    Set[ConfigOption[_]](
      configOptions.username,
      configOptions.password,
      configOptions.jdbcQueryTimeout,
      configOptions.jdbcMaxRetryBackoff,
      configOptions.jdbcCustomSettings,
      configOptions.jdbcLogLevel,
      configOptions.filterCondition,
      configOptions.scanMaxSplitSize,
      configOptions.lookupAsyncScaleFactor,
      configOptions.lookupAsyncBufferCapacity,
      configOptions.lookupMaxBatchSize,
      configOptions.lookupMaxBatchInterval,
      configOptions.lookupBatchStragglerTimeout,
      configOptions.lookupBatchStrategy,
      configOptions.lookupCacheMaxRows,
      configOptions.lookupCacheTtl,
      configOptions.lookupCacheSkipMissingKey,
      configOptions.lookupMaxRetries,
      configOptions.groupByKey,
      configOptions.groupByExpression,
      configOptions.groupByNumberOfGroups,
      configOptions.partitionKey,
      configOptions.partitionExpression,
      configOptions.shardingStrategy,
      configOptions.flushInterval,
      configOptions.flushBatchSize,
      configOptions.flushQueueCapacity,
      configOptions.flushMaxRetries,
      configOptions.flushParallelism,
      configOptions.maxRowsPerSecond,
      configOptions.logQueries,
      configOptions.logInvalidFieldValue,
      configOptions.timestampOffset,
      configOptions.querySettings,
      configOptions.queryIdPrefix,
    ).asJava
  }

}
