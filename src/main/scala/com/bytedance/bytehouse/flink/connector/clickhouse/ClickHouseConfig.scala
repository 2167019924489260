/*
 * Holds the settings of one ClickHouse table. Shared table and sink traits have helpers that turn
 * blank strings into unset values and trim padded ones. An enumeration lists the connector kinds,
 * and the ClickHouseConfig case class takes its parameter defaults from its companion and from the
 * source and sink default objects. Values derived from the fields are transient lazy vals,
 * computed on first use and computed again after deserialization; the sign column index queries
 * the server. Rate limiters split the table-wide row limit among subtasks.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.ByteHouseConstants.DescribeTableResultField
import com.bytedance.bytehouse.ByteHouseEnvVars
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils.sqlDescribeTable
import com.bytedance.bytehouse.commons.{SimpleRateLimiter, StringOps, Using}
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.MetricsConfigLike
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseUtils
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcConfigLike
import com.bytedance.bytehouse.flink.table.jdbc.UserDefinedDml
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ResultSetOps
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ValueStringParsers.SingleColumn
import org.apache.flink.api.common.functions.RuntimeContext
import org.apache.flink.table.functions.FunctionContext

import scala.concurrent.duration.Duration

/**
 * Settings that the sink, the lookup and the metrics of one ClickHouse table share.
 */
trait ClickHouseConfigLike extends JdbcConfigLike with BatchWriterConfigLike with MetricsConfigLike {
  /**
   * Abstract here; ClickHouseConfig supplies each one through its constructor parameter of the
   * same name.
   */
  val database: String
  val tableName: String
  val groupByKey: Option[String]
  val groupByExpression: Option[String]
  val groupByNumberOfGroups: Option[Int]
  val partitionKey: Option[String]
  val partitionExpression: Option[String]
  val shardingStrategy: String
  val shardingKey: Option[String]
  val shardingExpression: Option[String]
  val flushParallelism: Option[Int]
  val maxRowsPerSecond: Option[Long]

  /**
   * A blank key counts as unset, so an empty option value does not turn on pre-sink grouping.
   */
  def resolvedGroupByKey(): Option[String] = groupByKey.filter(_.nonBlank)

  /**
   * Returned as is; an Int option has no blank value to filter out.
   */
  def retrieveFlushParallelism(): Option[Int] = flushParallelism

  /**
   * Only trimmed, not case-folded: " Hash " becomes "Hash".
   */
  def resolvedShardingStrategy: String = shardingStrategy.trim

  /**
   * Blank keys and expressions become None, so an empty option value picks no sharding key or
   * expression.
   */
  def resolvedShardingKey: Option[String] = shardingKey.filter(_.nonBlank)

  def resolvedShardingExpression: Option[String] = shardingExpression.filter(_.nonBlank)

  /**
   * The table-wide limit is shared evenly by the parallel subtasks, e.g. 1000 rows/s over 4
   * subtasks gives 250 each. A non-positive limit disables it.
   */
  def getTaskRateLimiter(ctx: RuntimeContext): SimpleRateLimiter =
    // The division is done in Double and not rounded: 1000 rows/s over 3 subtasks gives about
    // 333.33 each.
    rateLimiterOf(ctx.getTaskInfo.getNumberOfParallelSubtasks)

  /**
   * A function context tells no parallelism, so each lookup subtask gets the whole limit.
   */
  def getTaskRateLimiter(ctx: FunctionContext): SimpleRateLimiter = rateLimiterOf(1)

  private def rateLimiterOf(numSubtasks: Int): SimpleRateLimiter =
    // The filter runs before the division, so a zero or negative limit builds the limiter from
    // None; Flink parallelism is at least 1, so the divisor is never zero.
    new SimpleRateLimiter(maxRowsPerSecond.filter(_ > 0).map(_.toDouble / numSubtasks))
}

/**
 * Sink-only settings, kept apart from the table-wide ones in ClickHouseConfigLike.
 */
trait ClickHouseSinkConfigLike {
  val providedUpdateColumns: Option[String]
  val sinkDataValidationMode: String
  val isPartialUpsertIgnoreNull: Boolean
  val logRecordsIn: Boolean
  val logRecordsOut: Boolean

  /**
   * Parsed on first use rather than at construction, so any parse failure shows up when the sink
   * first reads the mode; transient, so it is not serialized.
   */
  @transient final lazy val resolvedSinkDataValidationMode: SinkDataValidationMode =
    SinkDataValidationMode.parse(sinkDataValidationMode)

  /**
   * Appends the provided update columns, if any, to a comma-separated list: "a,b" with provided
   * "c" gives "a,b,c".
   */
  def appendUpdateColumnsIfExists(updateColumns: String): String =
    // A blank provided list leaves the input unchanged: provided "  " with "a,b" gives "a,b".
    providedUpdateColumns.filter(_.nonBlank).fold(updateColumns)(cols => s"$updateColumns,$cols")
}

/**
 * Kinds of server the connector writes to; the kind is named by the factory identifier.
 */
sealed abstract class ClickHouseKind(val name: String) extends Serializable

object ClickHouseKind {
  case object ClickHouse extends ClickHouseKind("clickhouse")

  /**
   * Matches ignoring case and surrounding spaces, so " ClickHouse " names the one kind; any other
   * name throws IllegalArgumentException.
   */
  def forName(name: String): ClickHouseKind = List(ClickHouse).find(_.name.equalsIgnoreCase(name.trim))
    .getOrElse(throw new IllegalArgumentException(s"Unknown ClickHouse kind: $name"))
}

/**
 * The internal configuration of a ClickHouse table. The first field is the connector kind, so the
 * table factory sets it positionally with `copy(factoryIdentifier)`.
 */
final case class ClickHouseConfig(
  clickhouseKind: String = ClickHouseKind.ClickHouse.name,
  shardDiscoveryKind: String = ClickHouseConfig.DefaultShardDiscoveryKind,
  shardDiscoveryServiceHost: String = null,
  shardDiscoveryServicePort: Int = ClickHouseConfig.DefaultShardDiscoveryServicePort,
  addressMapping: Map[String, String] = Map.empty,
  apiGetConsulInfo: String = null,
  apiGetShardInfo: String = null,
  apiAccountId: Option[String] = None,
  apiUserId: Option[String] = None,
  authApi: String = null,
  gatewayHost: Option[String] = None,
  gatewayPort: Option[Int] = None,
  accessToken: Option[String] = None,
  api: String = null,
  clusterName: String,
  database: String,
  tableName: String,
  filterCondition: Option[String] = None,
  scanHost: Option[String] = None,
  scanPort: Int = ClickHouseSourceConfigDefaults.defaultScanPort,
  scanOrderBy: Option[String] = None,
  scanMaxSplitSize: Long = ClickHouseSourceConfigDefaults.defaultScanMaxSplitSize,
  lookupAsyncScaleFactor: Int = ClickHouseSourceConfigDefaults.defaultLookupAsyncScaleFactor,
  lookupAsyncBufferCapacity: Int = ClickHouseSourceConfigDefaults.defaultLookupAsyncBufferCapacity,
  lookupMaxBatchSize: Int = ClickHouseSourceConfigDefaults.defaultLookupMaxBatchSize,
  lookupMaxBatchInterval: Duration = ClickHouseSourceConfigDefaults.defaultLookupMaxBatchInterval,
  lookupBatchStragglerTimeout: Duration = ClickHouseSourceConfigDefaults.defaultLookupBatchStragglerTimeout,
  lookupBatchStrategy: String = ClickHouseSourceConfigDefaults.defaultLookupBatchStrategy,
  lookupCacheMaxRows: Long = ClickHouseSourceConfigDefaults.defaultLookupCacheMaxRows,
  lookupCacheTtl: Option[Duration] = None,
  lookupCacheSkipMissingKey: Boolean = ClickHouseSourceConfigDefaults.defaultLookupCacheSkipMissingKey,
  lookupMaxRetries: Int = ClickHouseSourceConfigDefaults.defaultLookupMaxRetries,
  groupByKey: Option[String] = None,
  groupByExpression: Option[String] = None,
  groupByNumberOfGroups: Option[Int] = None,
  partitionKey: Option[String] = None,
  partitionExpression: Option[String] = None,
  shardingStrategy: String = ClickHouseConfig.DefaultShardingStrategy,
  shardingKey: Option[String] = None,
  shardingExpression: Option[String] = None,
  username: Option[String] = None,
  password: Option[String] = None,
  jdbcQueryTimeout: Duration = ClickHouseConfig.DefaultJdbcQueryTimeout,
  jdbcCustomSettings: Option[String] = None,
  jdbcLogLevel: String = ClickHouseConfig.DefaultJdbcLogLevel,
  flushInterval: Duration = ClickHouseConfig.DefaultFlushInterval,
  flushBatchSize: Int = ClickHouseConfig.DefaultFlushBatchSize,
  flushQueueCapacity: Int = ClickHouseConfig.DefaultFlushQueueCapacity,
  flushMaxRetries: Int = ClickHouseConfig.DefaultFlushMaxRetries,
  jdbcMaxRetryBackoff: Duration = ClickHouseConfig.DefaultJdbcMaxRetryBackoff,
  flushParallelism: Option[Int] = None,
  maxRowsPerSecond: Option[Long] = None,
  sinkMode: Option[String] = None,
  isUpsert: Boolean = ClickHouseSinkConfigDefaults.DefaultIsUpsert,
  providedUpdateColumns: Option[String] = None,
  timestampOffset: Option[Duration] = None,
  querySettings: Option[String] = None,
  queryIdPrefix: Option[String] = ClickHouseConfig.DefaultQueryIdPrefix,
  sinkDataValidationMode: String = ClickHouseSinkConfigDefaults.DefaultSinkDataValidationMode,
  metricsUpdateInterval: Duration = ClickHouseConfig.DefaultMetricsUpdateInterval,
  metricsLogLevel: String = ClickHouseConfig.DefaultMetricsLogLevel,
  logMetricsWhenIdle: Boolean = ClickHouseConfig.DefaultLogMetricsWhenIdle,
  logInvalidFieldValue: Boolean = ClickHouseConfig.DefaultLogInvalidFieldValue,
  logQueries: Boolean = ClickHouseConfig.DefaultLogQueries,
  logRecordsIn: Boolean = ClickHouseSinkConfigDefaults.DefaultLogRecordsIn,
  logRecordsOut: Boolean = ClickHouseSinkConfigDefaults.DefaultLogRecordsOut,
  collapsingSignColumnName: Option[String] = None,
  isCheckpointDrainBuffer: Boolean = ClickHouseConfig.DefaultIsCheckpointDrainBuffer,
  autoInferenceEnable: Boolean = ClickHouseConfig.DefaultAutoInferenceEnable,
  localTableSuffix: String = ClickHouseConfig.DefaultLocalTableSuffix,
  isPartialUpsertIgnoreNull: Boolean = ClickHouseSinkConfigDefaults.DefaultIsPartialUpsertIgnoreNull,
  override val userDefinedDml: Option[UserDefinedDml] = None
) extends ClickHouseConfigLike with ClickHouseSourceConfig with ClickHouseSinkConfigLike {

  /**
   * Lazy, so an unknown kind string fails on first access, not when the config is built.
   */
  @transient lazy val typedClickHouseKind: ClickHouseKind = ClickHouseKind.forName(clickhouseKind)

  /**
   * The configured offset wins; otherwise the environment may give one, such as "8 hours".
   */
  @transient lazy val timestampOffsetWithFallback: Option[Duration] =
    // The environment value goes through Duration(String), which throws on a string it can't
    // parse, so a malformed value fails at first access; with neither source set the result is
    // None.
    timestampOffset.orElse(ByteHouseEnvVars.envFlinkWriteToByteHouseTimestampOffset.get.map(Duration(_)))

  /**
   * The 1-based position of the sign column among the table's columns, where the collapsing INSERT
   * puts it; read from the server on first use.
   */
  @transient lazy val signColumnIndex: Option[Int] = collapsingSignColumnName.map { signColumn =>
    // Opens a server statement with this config, runs the describe query on the table and reads
    // the first describe-result field of each row; Using closes both the statement and the result
    // set.
    val columns = Using.resource(ClickHouseUtils.getServerJdbcStatement(None, this)) { stmt =>
      Using.resource(stmt.op(_ => {})(s => s().executeQuery(sqlDescribeTable(database, tableName))))(
        _.parsedBy(SingleColumn(DescribeTableResultField._1)))
    }
    // indexOf gives -1 for a missing name, which +1 turns into 0, the error case. With columns id,
    // name, sign and sign column "sign", the index is 2 and the position is 3.
    columns.indexOf(signColumn) + 1 match {
      case 0 => throw new IllegalArgumentException(s"Unknown sign column: $signColumn")
      case i => i
    }
  }
}

/**
 * Mixes in the common defaults, so the case class parameter defaults can name them as
 * ClickHouseConfig members.
 */
object ClickHouseConfig extends ClickHouseConfigCommonDefaults
