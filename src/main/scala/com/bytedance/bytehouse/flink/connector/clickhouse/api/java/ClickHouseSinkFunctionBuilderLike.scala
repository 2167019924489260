/*
 * Provides an immutable, chainable builder for a ClickHouse sink function over Flink RowData. Each
 * setter validates its argument, changes one or a few fields of the ClickHouseConfig case class or
 * replaces the ResolvedSchema, and returns a new builder via the subclass's copy, leaving the
 * receiver untouched. The self-type T lets each call return the concrete builder type, so the
 * calls chain. build() hands off to buildSinkFunction, which turns the accumulated schema into
 * field names, types and row type information and resolves the sink mode.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.api.java

import java.time.Duration

import com.bytedance.bytehouse.commons.{Builder0, JavaDurationOps, Preconditions}
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.connector.clickhouse._
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import com.bytedance.bytehouse.flink.table.jdbc.{JdbcStatementBuilder, UserDefinedDml}
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.table.catalog._
import org.apache.flink.table.data.RowData
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo
import org.apache.flink.table.types.DataType

import scala.collection.JavaConverters._

/**
 * The builder class for creating `ClickHouseSinkFunction`.
 *
 * The concrete implementation of this trait can better support the chaining call.
 */
sealed trait ClickHouseSinkFunctionBuilderLike[A <: RowData, T <: ClickHouseSinkFunctionBuilderLike[A, T]]
  extends Builder0[ClickHouseSinkFunction[A]] { self: T =>

  // The resolved schema of the ClickHouse sink table.
  protected val schema: ResolvedSchema

  // The configuration options of the ClickHouse sink table.
  protected val config: ClickHouseConfig

  // Returns a copy of this with schema and config replaced.
  protected def copy(newSchema: ResolvedSchema, newConfig: ClickHouseConfig): T

  /**
   * Final so every build goes through the subclass hook; validation happens in the setters, not
   * here.
   */
  final override def build(): ClickHouseSinkFunction[A] = buildSinkFunction()

  protected def buildSinkFunction(): ClickHouseSinkFunction[A]

  /**
   * ResolvedSchema.of keeps only the columns, with no watermarks or primary key, so calling this
   * after withPrimaryKey drops the key; set the schema first.
   */
  final def withSchema(columns: java.util.List[Column]): T =
    copy(ResolvedSchema.of(columns), config)

  /**
   * Declares the columns as physical columns, paired by position, so both lists must have the same
   * length and order.
   */
  final def withSchema(columnNames: java.util.List[String], columnDataTypes: java.util.List[DataType]): T =
    copy(ResolvedSchema.physical(columnNames, columnDataTypes), config)

  /**
   * Keeps the current columns and watermark specs and attaches a primary-key constraint named
   * "PrimaryKey". The key only survives if no withSchema call follows.
   */
  final def withPrimaryKey(primaryKeyColumnNames: java.util.List[String]): T =
    new ResolvedSchema(schema.getColumns, schema.getWatermarkSpecs,
      UniqueConstraint.primaryKey("PrimaryKey", primaryKeyColumnNames)).pipe(s => copy(s, config))

  final def withClickHouseKind(clickhouseKind: String): T =
    config.copy(clickhouseKind = Preconditions.checkNonBlank(clickhouseKind)).pipe(c => copy(schema, c))

  final def withShardDiscoveryKind(kind: String): T =
    config.copy(shardDiscoveryKind = Preconditions.checkNonBlank(kind)).pipe(c => copy(schema, c))

  /**
   * The port passes through checkNotNull only as a boxed Int, so any integer is accepted.
   */
  final def withShardDiscoveryService(host: String, port: Int): T =
    config.copy(
      shardDiscoveryServiceHost = Preconditions.checkNonBlank(host),
      shardDiscoveryServicePort = Preconditions.checkNotNull(port)
    ).pipe(c => copy(schema, c))

  /**
   * Turns the Java map into an immutable Scala Map via toMap, so later changes to the caller's map
   * do not affect the config. A null map fails in checkNotNull before conversion.
   */
  final def withAddressMapping(map: java.util.Map[String, String]): T =
    withAddressMapping(Preconditions.checkNotNull(map).asScala.toMap)

  final def withAddressMapping(map: Map[String, String]): T =
    config.copy(addressMapping = Preconditions.checkNotNull(map)).pipe(c => copy(schema, c))

  final def withApiGetConsulInfo(api: String): T =
    config.copy(apiGetConsulInfo = Preconditions.checkNonBlank(api)).pipe(c => copy(schema, c))

  final def withApiGetShardInfo(api: String): T =
    config.copy(apiGetShardInfo = Preconditions.checkNonBlank(api)).pipe(c => copy(schema, c))

  /**
   * Only null is rejected here; an empty account id is stored as Some("").
   */
  final def withApiAccount(accountId: String): T =
    config.copy(apiAccountId = Some(Preconditions.checkNotNull(accountId))).pipe(c => copy(schema, c))

  final def withApiUserId(userId: String): T =
    config.copy(apiUserId = Some(Preconditions.checkNotNull(userId))).pipe(c => copy(schema, c))

  final def withAuthApi(auth: String): T =
    config.copy(authApi = Preconditions.checkNotNull(auth)).pipe(c => copy(schema, c))

  /**
   * Sets only the host; any gateway port already in the config stays unchanged.
   */
  final def withGateway(host: String): T =
    config.copy(gatewayHost = Some(Preconditions.checkNonBlank(host))).pipe(c => copy(schema, c))

  final def withGateway(host: String, port: Int): T =
    config.copy(
      gatewayHost = Some(Preconditions.checkNonBlank(host)),
      gatewayPort = Some(Preconditions.checkNotNull(port))
    ).pipe(c => copy(schema, c))

  final def withAccessToken(token: String): T =
    config.copy(accessToken = Some(Preconditions.checkNonBlank(token))).pipe(c => copy(schema, c))

  /**
   * require throws IllegalArgumentException for an empty key.
   */
  final def withGroupByKey(key: String): T = {
    require(key.nonEmpty)
    config.copy(groupByKey = Some(key)).pipe(c => copy(schema, c))
  }

  /**
   * The expression is checked first, then withGroupByKey checks and stores the key. The expression
   * is then copied onto that intermediate config, so both fields are set in one result.
   */
  final def withGroupByExpression(key: String, expr: String): T = {
    require(expr.nonEmpty)
    withGroupByKey(key).config.copy(groupByExpression = Some(expr)).pipe(c => copy(schema, c))
  }

  /**
   * Zero is accepted; only negative counts are rejected.
   */
  final def withGroupByNumberOfGroups(n: Int): T = {
    require(n >= 0)
    config.copy(groupByNumberOfGroups = Some(n)).pipe(c => copy(schema, c))
  }

  final def withPartitionKey(key: String): T = {
    require(key.nonEmpty)
    config.copy(partitionKey = Some(key)).pipe(c => copy(schema, c))
  }

  /**
   * Stores the key through withPartitionKey and then adds the expression to that builder's config,
   * as withGroupByExpression does.
   */
  final def withPartitionExpression(key: String, expr: String): T = {
    require(expr.nonEmpty)
    withPartitionKey(key).config.copy(partitionExpression = Some(expr)).pipe(c => copy(schema, c))
  }

  /**
   * A later withShardingKey or withShardingExpression overwrites this strategy with "HASH".
   */
  final def withShardingStrategy(strategy: String): T =
    config.copy(shardingStrategy = Preconditions.checkNonBlank(strategy)).pipe(c => copy(schema, c))

  /**
   * Setting a key also forces the sharding strategy to "HASH". For example,
   * withShardingStrategy("X").withShardingKey("id") ends with strategy "HASH" and key Some("id").
   */
  final def withShardingKey(key: String): T = {
    require(key.nonEmpty)
    config.copy(shardingStrategy = "HASH", shardingKey = Some(key)).pipe(c => copy(schema, c))
  }

  /**
   * Goes through withShardingKey, so the strategy becomes "HASH" as well as getting the key and
   * expression.
   */
  final def withShardingExpression(key: String, expr: String): T = {
    require(expr.nonEmpty)
    withShardingKey(key).config.copy(shardingExpression = Some(expr)).pipe(c => copy(schema, c))
  }

  /**
   * Both values must be non-blank, so an account with an empty password cannot be configured here.
   */
  final def withAccount(username: String, password: String): T =
    config.copy(
      username = Some(Preconditions.checkNonBlank(username)),
      password = Some(Preconditions.checkNonBlank(password))
    ).pipe(c => copy(schema, c))

  final def withJdbcQueryTimeout(queryTimeout: Duration): T =
    config.copy(jdbcQueryTimeout = Preconditions.checkNotNull(queryTimeout).asScala).pipe(c => copy(schema, c))

  final def withJdbcCustomSettings(settings: String): T =
    config.copy(jdbcCustomSettings = Some(Preconditions.checkNotNull(settings))).pipe(c => copy(schema, c))

  /**
   * Converts seconds to a Duration and goes through withJdbcQueryTimeout.
   */
  final def withJdbcQueryTimeoutSeconds(timeoutSeconds: Long): T =
    withJdbcQueryTimeout(Duration.ofSeconds(Preconditions.checkNotNull(timeoutSeconds)))

  /**
   * Intervals below ClickHouseConfig.MinFlushInterval are rejected by checkArgument; a valid value
   * passes through and is stored.
   */
  final def withFlushInterval(flushInterval: Duration): T =
    flushInterval.asScala
      .pipe(interval => config.copy(flushInterval = Preconditions.checkArgument(interval, (x: scala.concurrent.duration.Duration) => x >= ClickHouseConfig.MinFlushInterval)))
      .pipe(c => copy(schema, c))

  /**
   * Goes through withFlushInterval, so the same minimum applies to the millisecond value.
   */
  final def withFlushIntervalMillis(intervalMillis: Long): T =
    withFlushInterval(Duration.ofMillis(Preconditions.checkNotNull(intervalMillis)))

  /**
   * Batch sizes below ClickHouseConfig.MinFlushBatchSize are rejected.
   */
  final def withFlushBatchSize(batchSize: Int): T =
    config.copy(flushBatchSize = Preconditions.checkArgument(batchSize, (x: Int) => x >= ClickHouseConfig.MinFlushBatchSize)).pipe(c => copy(schema, c))

  /**
   * Capacities below ClickHouseConfig.MinFlushQueueCapacity are rejected.
   */
  final def withFlushQueueCapacity(queueCapacity: Int): T =
    config.copy(flushQueueCapacity = Preconditions.checkArgument(queueCapacity, (x: Int) => x >= ClickHouseConfig.MinFlushQueueCapacity)).pipe(c => copy(schema, c))

  final def withLookupMaxRetries(lookupMaxRetries: Int): T =
    config.copy(lookupMaxRetries = Preconditions.checkNotNull(lookupMaxRetries)).pipe(c => copy(schema, c))

  final def withFlushMaxRetries(maxRetries: Int): T =
    config.copy(flushMaxRetries = Preconditions.checkNotNull(maxRetries)).pipe(c => copy(schema, c))

  /**
   * A zero backoff is allowed; only negative durations fail the check.
   */
  final def withJdbcMaxRetryBackoff(maxBackoff: Duration): T =
    maxBackoff.asScala
      .pipe(backoff => config.copy(jdbcMaxRetryBackoff = Preconditions.checkArgument(backoff, (x: scala.concurrent.duration.Duration) => x >= scala.concurrent.duration.Duration.Zero)))
      .pipe(c => copy(schema, c))

  /**
   * Goes through withJdbcMaxRetryBackoff, so -1 ms is rejected and 0 ms is accepted.
   */
  final def withJdbcMaxRetryBackoffMillis(maxBackoffMillis: Long): T =
    withJdbcMaxRetryBackoff(Duration.ofMillis(Preconditions.checkNotNull(maxBackoffMillis)))

  final def withFlushParallelism(parallelism: Int): T =
    config.copy(flushParallelism = Some(Preconditions.checkNotNull(parallelism))).pipe(c => copy(schema, c))

  final def withMaxRowsPerSecond(maxRowsPerSecond: Long): T =
    config.copy(maxRowsPerSecond = Some(Preconditions.checkNotNull(maxRowsPerSecond))).pipe(c => copy(schema, c))

  /**
   * Overwrite the default sink mode, given by its name.
   */
  def withSinkMode(sinkModeStr: String): T =
    // Unlike the other setters, this one is not final. A null name becomes None, which
    // buildSinkFunction treats as SinkMode.Insert.
    config.copy(sinkMode = Option(sinkModeStr)).pipe(c => copy(schema, c))

  final def withProvidedUpdateColumns(updateColumns: String): T =
    config.copy(providedUpdateColumns = Option(updateColumns)).pipe(c => copy(schema, c))

  final def withTimestampOffset(offset: Duration): T =
    // A null offset becomes None, clearing any earlier offset, rather than failing.
    config.copy(timestampOffset = Option(offset).map(_.asScala)).pipe(c => copy(schema, c))

  final def withTimestampOffsetMillis(offsetMillis: Long): T =
    withTimestampOffset(Duration.ofMillis(Preconditions.checkNotNull(offsetMillis)))

  final def withQuerySettings(querySettings: String): T =
    config.copy(querySettings = Option(querySettings)).pipe(c => copy(schema, c))

  final def withQueryIdPrefix(queryIdPrefix: String): T =
    config.copy(queryIdPrefix = Option(queryIdPrefix)).pipe(c => copy(schema, c))

  final def withSinkDataValidationMode(mode: String): T =
    config.copy(sinkDataValidationMode = Preconditions.checkNotNull(mode)).pipe(c => copy(schema, c))

  /**
   * Only finite intervals pass the predicate.
   */
  final def withMetricsUpdateInterval(updateInterval: Duration): T =
    updateInterval.asScala
      .pipe(interval => config.copy(metricsUpdateInterval = Preconditions.checkArgument(interval, (x: scala.concurrent.duration.Duration) => x.isFinite)))
      .pipe(c => copy(schema, c))

  final def withMetricsUpdateIntervalMillis(intervalMillis: Long): T =
    withMetricsUpdateInterval(Duration.ofMillis(Preconditions.checkNotNull(intervalMillis)))

  /**
   * ClickHouse sink metrics log level.
   */
  final def withMetricsLogLevel(level: String): T =
    config.copy(metricsLogLevel = Preconditions.checkNonBlank(level)).pipe(c => copy(schema, c))

  final def withLogMetricsWhenIdle(willLog: Boolean): T =
    config.copy(logMetricsWhenIdle = willLog).pipe(c => copy(schema, c))

  final def enableLogQueries(): T =
    config.copy(logQueries = true).pipe(c => copy(schema, c))

  final def enableLogInvalidFieldValue(): T =
    config.copy(logInvalidFieldValue = true).pipe(c => copy(schema, c))

  final def logRecordsIn(enable: Boolean): T =
    config.copy(logRecordsIn = enable).pipe(c => copy(schema, c))

  final def logRecordsOut(enable: Boolean): T =
    config.copy(logRecordsOut = enable).pipe(c => copy(schema, c))

  /**
   * Overwrite the default upsert ClickHouse DML with the given SQL and [[JdbcStatementBuilder]].
   */
  final def withUserDefinedDml(sql: String, stmtBuilder: JdbcStatementBuilder): T =
    // Both the SQL and the statement builder are validated before they are wrapped in
    // UserDefinedDml and stored as Some.
    UserDefinedDml(
      sql = Preconditions.checkNonBlank(sql),
      stmtBuilder = Preconditions.checkNotNull(stmtBuilder)
    ).pipe(udd => config.copy(userDefinedDml = Some(udd))).pipe(c => copy(schema, c))

  /** The name of the sign column of a CollapsingMergeTree table.
   */
  final def withCollapsingSignColumnName(columnName: String): T =
    config.copy(collapsingSignColumnName = Some(Preconditions.checkNonBlank(columnName))).pipe(c => copy(schema, c))

  /**
   * Set whether or not to wait for the remaining buffer to be drained in the checkpointing stage.
   */
  final def waitForCheckpointDrainBuffer(enable: Boolean): T =
    config.copy(isCheckpointDrainBuffer = enable).pipe(c => copy(schema, c))

  /**
   * If this option is enabled, partial updating will keep the previous value if the new value is null, instead of
   * overwriting it with null.
   */
  final def isPartialUpsertIgnoreNull(enable: Boolean): T =
    config.copy(isPartialUpsertIgnoreNull = enable).pipe(c => copy(schema, c))

  final def withAutoInferenceEnable(enable: Boolean): T =
    config.copy(autoInferenceEnable = enable).pipe(c => copy(schema, c))
}

/**
 * Builds the sink of the table `database`.`tableName` on the cluster `clusterName`: an insert sink,
 * or an upsert sink keyed by the primary key when the sink mode is one of the upsert modes.
 */
final class ClickHouseSinkFunctionBuilder[A <: RowData] private (
    override protected val schema: ResolvedSchema,
    override protected val config: ClickHouseConfig)
  extends ClickHouseSinkFunctionBuilderLike[A, ClickHouseSinkFunctionBuilder[A]] {

  /**
   * Starts with an empty schema and a config whose cluster, database and table must be non-blank;
   * every other setting keeps its ClickHouseConfig default until a setter changes it.
   */
  def this(database: String, tableName: String, clusterName: String) = this(
    ResolvedSchema.of(),
    ClickHouseConfig(
      clusterName = Preconditions.checkNonBlank(clusterName),
      database = Preconditions.checkNonBlank(database),
      tableName = Preconditions.checkNonBlank(tableName)))

  /**
   * Each setter calls this, so every chained call creates a fresh builder instance.
   */
  override protected def copy(newSchema: ResolvedSchema, newConfig: ClickHouseConfig): ClickHouseSinkFunctionBuilder[A] =
    new ClickHouseSinkFunctionBuilder(newSchema, newConfig)

  /**
   * With the default empty schema, the name and type arrays are empty, so withSchema is expected
   * before build.
   */
  override protected def buildSinkFunction(): ClickHouseSinkFunction[A] = {
    // Names and types come from the schema in column order, so index i in both arrays describes
    // the same column.
    val fieldNames = schema.getColumnNames.asScala.toArray
    val fieldTypes = schema.getColumnDataTypes.asScala.toArray
    // The type information is built from the physical row type and cast to TypeInformation[A];
    // generics are erased, so the cast is not checked at runtime.
    val typeInfo = InternalTypeInfo.of(schema.toPhysicalRowDataType.getLogicalType).asInstanceOf[TypeInformation[A]]
    // A configured mode name is resolved together with the schema, which includes any primary key
    // from withPrimaryKey; with no mode set, the sink inserts.
    ClickHouseSinkFunction(config, fieldNames, fieldTypes, typeInfo)(config.sinkMode.map(SinkMode(_, schema)).getOrElse(SinkMode.Insert))
  }
}
