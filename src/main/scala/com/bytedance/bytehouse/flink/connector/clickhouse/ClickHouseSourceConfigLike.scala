/*
 * Defines the source-side settings of the ClickHouse connector in three layers. A defaults trait,
 * with a companion object, holds plain Scala values. An options trait turns each setting into a
 * Flink ConfigOption through the ConfigOptionUtils helpers, taking its default from that object. A
 * third trait is filled with resolved values by an implementor and derives the lookup cache mode,
 * async flag, batching flag and batch strategy from them. Those derived values are transient lazy
 * vals, so they are not serialized and are worked out on first access.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.configuration.{ConfigOptionUtils, ConfigOptionsLike}

import java.time.Duration
import org.apache.flink.configuration.ConfigOption

import scala.concurrent.duration.{Duration => ScalaDuration, DurationInt, FiniteDuration}

/**
 * Single source of default values. The options trait below imports them, so changing a value here
 * changes the default of the matching config key.
 */
trait ClickHouseSourceConfigCommonDefaults {
  val defaultScanMaxSplitSize: Int                        = 10000
  val defaultLookupAsyncScaleFactor: Int                  = 1
  val defaultLookupAsyncBufferCapacity: Int               = 100
  val defaultLookupMaxBatchSize: Int                      = 1
  val defaultLookupMaxBatchInterval: FiniteDuration       = 1.second
  val defaultLookupBatchStragglerTimeout: FiniteDuration  = 90.seconds
  /**
   * Stored as the strategy's id string, so it must be accepted by LookupBatchStrategy.parse when
   * resolvedLookupBatchStrategy is first read.
   */
  val defaultLookupBatchStrategy: String                  = LookupBatchStrategy.CompositeAssembly.id
  /**
   * Zero maps to NoneCaching in lookupCacheMode, so lookup caching is off by default.
   */
  val defaultLookupCacheMaxRows: Int                      = 0
  val defaultLookupCacheSkipMissingKey: Boolean           = false
  val defaultLookupMaxRetries: Int                        = 3
  val defaultScanMaxRetries: Int                          = 2
  val defaultScanBsnSplit: Boolean                        = false
  val defaultScanShardSplit: Boolean                      = true
  val defaultScanShardStride: Int                         = 1
  val defaultScanBinlogTimeout: Int                       = 200
  val defaultSplitWithMetafile: Boolean                   = true
  val defaultBinlog: Boolean                              = false
  val defaultCdcMode: Boolean                             = false
}

/**
 * Companion instance, so ClickHouseSourceConfigCommonOptions can import these values without
 * mixing in the trait.
 */
object ClickHouseSourceConfigCommonDefaults extends ClickHouseSourceConfigCommonDefaults

/**
 * Implementors supply the abstract values. The final lazy vals interpret them, so every
 * implementation decides cache mode, async and batching the same way.
 */
trait ClickHouseSourceConfigLike {

  val scanMaxSplitSize: Long
  val lookupAsyncScaleFactor: Int
  val lookupAsyncBufferCapacity: Int
  val lookupMaxBatchSize: Int
  val lookupMaxBatchInterval: ScalaDuration
  val lookupBatchStragglerTimeout: ScalaDuration
  val lookupBatchStrategy: String
  val lookupCacheMaxRows: Long
  val lookupCacheTtl: Option[ScalaDuration]
  val lookupCacheSkipMissingKey: Boolean
  val lookupMaxRetries: Int

  // 0 disables caching, a positive value caches that many rows, a negative value caches the whole table (needs a TTL)
  @transient final lazy val lookupCacheMode =
    // For example, 5000 rows with a TTL of Some(10 minutes) gives PartialCaching(5000, Some(10
    // minutes)). A value of -1 with no TTL throws IllegalArgumentException, but only when
    // lookupCacheMode is first read, not when the config is built.
    lookupCacheMaxRows match {
      case 0 =>
        ClickHouseLookupCacheMode.NoneCaching
      case x if x > 0 =>
        ClickHouseLookupCacheMode.PartialCaching(lookupCacheMaxRows, lookupCacheTtl)
      case _ =>
        lookupCacheTtl
          .map(ClickHouseLookupCacheMode.FullCaching)
          .getOrElse(throw new IllegalArgumentException("Missing TTL setting for full caching"))
    }

  /**
   * Only a scale factor of 2 or more turns on async lookup. The default of 1, as well as 0 or any
   * negative value, keeps lookup synchronous.
   */
  @transient final lazy val isLookupAsync: Boolean =
    lookupAsyncScaleFactor > 1

  /**
   * Any size other than 0 or 1 counts as batching, including negatives such as -1. The default of
   * 1 leaves batching off.
   */
  @transient final lazy val isBatchLookup: Boolean =
    lookupMaxBatchSize != 0 && lookupMaxBatchSize != 1

  /**
   * An unparsable strategy string fails here on first access rather than when the config is
   * loaded.
   */
  @transient final lazy val resolvedLookupBatchStrategy: LookupBatchStrategy =
    LookupBatchStrategy.parse(lookupBatchStrategy)
}

/**
 * Each val pairs a config key string with a default and help text. Keys are what users write in
 * table options, so renaming one breaks existing configurations.
 */
trait ClickHouseSourceConfigCommonOptions extends ConfigOptionsLike {
  import ClickHouseSourceConfigCommonDefaults._
  import ConfigOptionUtils._

  /**
   * A Long option fed from the Int default value.
   */
  val scanMaxSplitSize: ConfigOption[java.lang.Long] =
    longOption(
      "scan.max-split-size",
      Some(defaultScanMaxSplitSize),
      Some("Maximum size of each split for scanning ClickHouse table")
    )

  val scanStartupMode: ConfigOption[java.lang.String] =
    stringOption(
      "scan.startup.mode",
      Some("latest"),
      Some(
        "Optional startup mode for bytehouse-cdw-cdc consumer, valid enumerations are" +
          "\"initial\", \"earliest-offset\", \"latest-offset\", \"timestamp\"\nor \"specific-offset\""
      )
    )

  /**
   * The help text ties this position to the "specific-offset" startup mode. It defaults to 0.
   */
  val scanStartSpecificBsn: ConfigOption[java.lang.Long] =
    longOption(
      "scan.startup.specific-offset.pos",
      Some(0L),
      Some("Optional binlog file position used in case of \"specific-offset\" startup mode")
    )

  val scanBsnSplit: ConfigOption[java.lang.Boolean] =
    booleanOption(
      "scan.cdc.bsn.split",
      Some(defaultScanBsnSplit),
      Some("Optional binlog file bsn split")
    )

  /**
   * The help text states this stride must not change once set, because it changes parallelism and
   * how state is redistributed.
   */
  val scanShardStride: ConfigOption[Integer] =
    intOption(
      "scan.cdc.shard.stride",
      Some(defaultScanShardStride),
      Some(
      "Optional binlog file shard split stride. When scan.cdc.shard.split is set to true, the default value of scan.cdc.shard." +
        "stride is 1. You may estimate the initial value based on the data volume. Once set, this value cannot be changed \u2014 " +
        "modifying it would alter parallelism and affect state redistribution."))

  /**
   * The key has no "scan." prefix, unlike its neighbours. The value is in milliseconds and
   * defaults to 200.
   */
  val scanBinlogReadTimeout: ConfigOption[Integer] =
    intOption(
      "binlogReadTimeout",
      Some(defaultScanBinlogTimeout),
      Some("Timeout for incremental Binlog consumption, in milliseconds.")
    )
  val scanShardSplit: ConfigOption[java.lang.Boolean] =
    booleanOption(
      "scan.cdc.shard.split",
      Some(defaultScanShardSplit),
      Some("Optional binlog file shard split")
    )

  /**
   * Bare key "binlog", false by default.
   */
  val binlog: ConfigOption[java.lang.Boolean] =
    booleanOption(
      "binlog",
      Some(defaultBinlog),
      Some("is consumer binlog")
    )

  val cdcMode: ConfigOption[java.lang.Boolean] =
    booleanOption(
      "cdcMode",
      Some(defaultCdcMode),
      Some("is cdc mode")
    )
  /**
   * On by default through defaultSplitWithMetafile.
   */
  val scanSplitWithMetaFile: ConfigOption[java.lang.Boolean] =
    booleanOption(
      "scan.cdc.split.metafile.enabled",
      Some(defaultSplitWithMetafile),
      Some("Optional binlog file scan split with metafile")
    )

  val tables: ConfigOption[java.lang.String] = stringOption(
    "tables",
    Some(""),
    Some("Table names of the cnch tables to monitor. Regular expressions are supported. " +
      "It is important to note that the dot (.) is treated as a delimiter for database and table names. " +
      "If there is a need to use a dot (.) in a regular expression to match any character, " +
      "it is necessary to escape the dot with a backslash.eg. db0.\\.*, db1.user_table_[0-9]+, db[1-2].[app|web]_order_\\.*")
  )

  /**
   * Read back as lookupAsyncScaleFactor, which decides isLookupAsync.
   */
  val lookupAsyncScaleFactor: ConfigOption[Integer] =
    intOption(
      "lookup.async.scale-factor",
      Some(defaultLookupAsyncScaleFactor),
      Some(
        "the scale factor of asynchronous lookup. " +
          "If set to less than 2, lookup runs in synchronous (SYNC) mode. " +
          "If set to n (n >= 2), lookup runs in asynchronous (ASYNC) mode, with the maximum concurrency per lookup instance being equal to n."
      )
    )

  /**
   * The help text says this must not exceed Flink's 'table.exec.async-lookup.buffer-capacity'.
   */
  val lookupAsyncBufferCapacity: ConfigOption[Integer] =
    intOption(
      "lookup.async.buffer-capacity",
      Some(defaultLookupAsyncBufferCapacity),
      Some(
        "The maximum number of concurrent asynchronous I/O operations that async lookup can initiate. " +
          "This value must not exceed the Flink table configuration setting 'table.exec.async-lookup.buffer-capacity'."
      )
    )

  /**
   * Uses defaultScanMaxRetries, so it defaults to 2, not to the lookup retry default.
   */
  val scanCdcRetries: ConfigOption[Integer] =
    intOption(
      "scan.cdc.max-retries",
      Some(defaultScanMaxRetries),
      Some("the maximum retries of reading data from ClickHouse")
    )

  /**
   * Read back as lookupMaxBatchSize. The 0, 1 and negative cases in the help text match the test
   * in isBatchLookup.
   */
  val lookupMaxBatchSize: ConfigOption[Integer] =
    intOption(
      "lookup.async.max-batch-size",
      Some(defaultLookupMaxBatchSize),
      Some(
        "the maximum size allowed for a batch of asynchronous lookups. " +
          "If set to 0 or 1, asynchronous lookups are performed without batching. " +
          "If set to n (n > 1), asynchronous lookups are batched, with each batch containing up to n keys. " +
          "If set to less than 0, asynchronous lookups are also batched, but without a limit on batch size, with the batch size instead determined by the maximum batch interval."
      )
    )

  /**
   * A java.time.Duration option whose default is given as a Scala FiniteDuration of one second.
   */
  val lookupMaxBatchInterval: ConfigOption[Duration] =
    durationOption(
      "lookup.async.max-batch-interval",
      Some(defaultLookupMaxBatchInterval),
      Some(
        "the maximum time interval between consecutive asynchronous batch lookups."
      )
    )

  /**
   * Defaults to 90 seconds through defaultLookupBatchStragglerTimeout.
   */
  val lookupBatchStragglerTimeout: ConfigOption[Duration] =
    durationOption(
      "lookup.async.batch-straggler-timeout",
      Some(defaultLookupBatchStragglerTimeout),
      Some(
        "the maximum waiting time for straggler of batch lookup execution."
      )
    )

  val lookupBatchStrategy: ConfigOption[java.lang.String] =
    stringOption(
      "lookup.async.batch-strategy",
      Some(defaultLookupBatchStrategy),
      Some("the strategy of batching lookup queries.")
    )

  /**
   * Read back as lookupCacheMaxRows, whose sign selects the mode in lookupCacheMode. Any negative
   * value, not only -1, selects full caching and then needs lookup.cache.ttl.
   */
  val lookupCacheMaxRows: ConfigOption[java.lang.Long] =
    longOption(
      "lookup.cache.max-rows",
      Some(defaultLookupCacheMaxRows),
      Some(
        "the maximum rows of lookup cache for ClickHouse table. " +
          "If set to 0, caching is disabled. " +
          "If set to -1, the whole table will be cached."
      )
    )

  /**
   * Has no default, so leaving it unset yields no TTL. Partial caching then runs without expiry,
   * and full caching fails.
   */
  val lookupCacheTtl: ConfigOption[Duration] =
    durationOption(
      "lookup.cache.ttl",
      None,
      Some(
        "the TTL of lookup cache for ClickHouse table. " +
          "If none is specified, no TTL is set for cached records."
      )
    )

  /**
   * Defaults to false via defaultLookupCacheSkipMissingKey.
   */
  val lookupCacheSkipMissingKey: ConfigOption[java.lang.Boolean] =
    booleanOption(
      "lookup.cache.skip-missing-key",
      Some(defaultLookupCacheSkipMissingKey),
      Some("whether to skip an empty value into the partial-cache if the lookup key doesn't match any rows in the table.")
    )

  /**
   * Defaults to 3 retries, set apart from the scan retry option.
   */
  val lookupMaxRetries: ConfigOption[Integer] =
    intOption(
      "lookup.max-retries",
      Some(defaultLookupMaxRetries),
      Some("The maximum allowed retries if a lookup operation fails.")
    )
}
