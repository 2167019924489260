/*
 * Shared plumbing for ClickHouse lookup table functions: concrete functions supply the config,
 * JDBC connection, schema arrays and statement factories, and this trait derives the retry policy,
 * key types, row converters and a shard selector from them. initLookup has to run first, because
 * it checks that the table exists and assigns the rate limiter and metrics that later calls read.
 * finishLookup closes the connection at the end. Per-key routing goes through getShardId, whose
 * sharding strategy is built lazily on first use and validates the sharding key at that moment.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import scala.concurrent.duration._
import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}
import org.apache.logging.log4j.LogManager
import org.apache.flink.metrics.MetricGroup
import org.apache.flink.table.data.conversion.RowRowConverter
import org.apache.flink.table.data.RowData
import org.apache.flink.table.functions.FunctionContext
import org.apache.flink.table.types.DataType
import com.bytedance.bytehouse.clickhouse._
import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.jdbc._
import com.bytedance.bytehouse.jdbc.ResultSetUtils._
import com.bytedance.bytehouse.cnch.CnchResultSetUtils
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseLookupMetrics
import com.bytedance.bytehouse.flink.connector.clickhouse.selection.{ClickHouseShardingStrategy, ClickHouseShardingStrategyBuilder}
import com.bytedance.bytehouse.shard.ShardDiscoveryFactoryLike
import com.bytedance.bytehouse.flink.table.TableUtils
import com.bytedance.bytehouse.flink.table.data.RowDataUtils
import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import com.bytedance.bytehouse.commons.RetryUtils.{BackoffDelay, FiniteAttempt}
import com.bytedance.bytehouse.commons.ChainingOps._

import java.sql.Statement

/** Common functions and fields for concrete lookup functions */
trait ClickHouseLookupFunctionLike[A <: ClickHouseConfigLike with ClickHouseSourceConfigLike] {

    protected val config: A

    protected def shardDiscovery: ShardDiscoveryFactoryLike

    implicit protected def jdbcConnection: JdbcConnectionOctopus[_]

    protected val fieldNames: Array[String]

    protected val fieldTypes: Array[DataType]

    protected val keyNames: Array[String]

    protected def keyRowSerializer: RowSerializer

    protected def newLookupPreparedStatement(): JdbcPreparedStatementOctopus[_ <: java.sql.Driver]

    protected def newLookupStatement(): JdbcStatementOctopus[_ <: java.sql.Driver]

    protected def numShards: Int

    protected def commonLookupSettings: ClickHouseSqlClauseUtils.SettingsClauseSetting

    @transient private lazy val log = LogManager.getLogger(getClass)

    /**
     * Retry waits start at 1 second and grow exponentially up to config.jdbcMaxRetryBackoff; being
     * implicit, this and the attempt count reach any retry helper in scope. Both vals read config
     * eagerly while the trait initializes.
     */
    final implicit protected val retryDelay: BackoffDelay = BackoffDelay(ExponentialBackoff(1.second, config.jdbcMaxRetryBackoff))

    final implicit protected val retryAttempts: FiniteAttempt = FiniteAttempt(config.lookupMaxRetries)

    /**
     * Stays null until initLookup assigns it, so calling acquireInvoke earlier throws a
     * NullPointerException.
     */
    @transient private var rateLimiter: SimpleRateLimiter = _

    /* Metrics */

    protected def getLookupMetrics: MetricGroup => AbstractClickHouseLookupMetrics

    @transient protected val metricsOpt: Option[AbstractClickHouseLookupMetrics]

    /**
     * Null until initLookup runs, then either the injected metricsOpt or metrics built from the
     * function context, or None.
     */
    @transient implicit protected var metrics: Option[AbstractClickHouseLookupMetrics] = _

    /* Initialization and clean-up */

    final protected def initLookup(ctx: FunctionContext): Unit = {
        // require fails fast with an IllegalArgumentException, and the message back-quotes the
        // database and table names.
        require(JdbcOpsUtils.existsTable(config.tableName)(jdbcConnection),
            s"Table ${config.database.backQuotedIfNot}.${config.tableName.backQuotedIfNot} does not exist")
        // tap runs the logging block and returns the limiter unchanged; a limit of Some(500), for
        // example, logs "500 records/s".
        rateLimiter = config.getTaskRateLimiter(ctx) tap { rl =>
            val rateLimit = rl.rateLimit match {
                case Some(x) => s"$x records/s"
                case None    => "(none)"
            }
            log.info(s"Lookup ingest rate limit: $rateLimit")
        }
        // An injected metricsOpt takes precedence; otherwise metrics are built from the context's
        // metric group and registered. Any non-fatal failure, including a null ctx, only logs a
        // warning and leaves metrics as None, so lookups still proceed.
        metrics = metricsOpt match {
            case some @ Some(_) => some
            case None           =>
                Try(ctx).map(_.getMetricGroup).map(getLookupMetrics).map(_ tap (_.register())) match {
                    case Success(m)  => Some(m)
                    case Failure(ex) =>
                        log.warn("Unable to initialize metrics", ex)
                        None
                }
        }
    }

    /**
     * Runs SHOW CREATE TABLE on the caller's statement; Using.resource closes only the result set
     * and leaves the statement open. head throws if the parser yields no rows.
     */
    final protected def logTableDdl(stmt: Statement): Unit = {
        val sql = ClickHouseSqlUtils.sqlShowCreateTable(config.database, config.tableName)
        val ddl = Using.resource(stmt.executeQuery(sql)) { rs =>
            rs.parsedBy(CnchResultSetUtils.showCreateTableResultParserList)
                .head
        }
        log.info(s"DDL of lookup table:\n${ClickHouseSqlUtils.compact(ddl)}")
    }

    /**
     * Each invocation takes a permit from the limiter set up in initLookup.
     */
    final protected def acquireInvoke(): Unit = rateLimiter.acquire()

    final protected def finishLookup(): Unit = {
        jdbcConnection.close()
        log.info(s"Completed clean-up upon termination of lookup function")
    }

    /* Schema */

    @transient final protected lazy val resultRowDataConstructor = new ResultSetRowDataConstructor(fieldNames, fieldTypes)

    /**
     * Each key name takes the type at its field's index. With fieldNames [id, name], fieldTypes
     * [INT, STRING] and keyNames [name], the result is [STRING]. An unknown key name throws on
     * first access.
     */
    @transient final protected lazy val keyTypes: Array[DataType] = keyNames map { colName =>
        fieldNames.indexOf(colName) match {
            case i if i >= 0 => fieldTypes(i)
            case _           => throw new IllegalStateException(s"Unknown colum name for lookup: $colName")
        }
    }

    // RowData -> Row
    @transient final protected lazy val keyRowRowConverter: RowRowConverter = RowDataUtils.createRowRowConverter(keyNames, keyTypes)

    /* Sharding */

    @transient private lazy val shardingStrategy = {
        // Only hash sharding validates the sharding key. forName returns an Option, so an
        // unrecognised strategy name skips the check and goes straight to the builder.
        ClickHouseShardingStrategy.forName(config.resolvedShardingStrategy) foreach {
            case ClickHouseShardingStrategy.HashSharding => checkShardingKey()
            case _                                       => /* Do nothing */
        }

        new ClickHouseShardingStrategyBuilder(config.resolvedShardingStrategy)
            .withNumberOfShards(numShards)
            .withSchema(keyNames, keyTypes)
            .withShardingKey(config.resolvedShardingKey)
            .withShardingExpression(config.resolvedShardingExpression)
            .buildAndGet
    }

    /**
     * Checks whether sharding key is part of the lookup key.
     */
    private def checkShardingKey(): Unit = {
        // Hash sharding cannot route without a sharding key, so its absence is an error.
        val shardingKey = config.resolvedShardingKey getOrElse {
            throw new IllegalArgumentException("Missing setting of sharding key")
        }
        val shardingKeyNames = TableUtils tokenizeColumnNames shardingKey
        val lookupKeyNames = keyNames.toSet
        // A sharding key of id and region with lookup key {id} leaves region invalid, which is
        // rejected below. A key row without every sharding column cannot be hashed to a shard.
        val invalidShardingKeyNames = shardingKeyNames filterNot lookupKeyNames
        if (invalidShardingKeyNames.isEmpty) {
            log.info(s"Lookup Key: ${keyNames mkString ("{", ", ", "}")}")
            log.info(s"Sharding Key: ${shardingKeyNames mkString ("{", ", ", "}")}")
        }
        else {
            throw new IllegalArgumentException(
                "Sharding key must be part of the lookup key:\n"                          +
                    s"  - Lookup Key: ${keyNames mkString ("{", ", ", "}")}\n"             +
                    s"  - Sharding Key: ${shardingKeyNames mkString ("{", ", ", "}")}"
            )
        }
    }

    /**
     * Selects the shard that holds the given lookup key.
     */
    protected final def getShardId(keyRow: RowData): Int =
        // The first call builds the lazy strategy, so sharding-key validation errors surface here.
        // A selection failure is wrapped in a RuntimeException that names the key row.
        shardingStrategy.select(keyRow) getOrElseThrow { e =>
            new RuntimeException(s"Failed to select ClickHouse shard for table lookup with key '$keyRow'", e)
        }

    /* Miscellaneous */

    final protected def getInFlightQueryIds: Set[String] = Set("TODO")

}

object ClickHouseLookupFunctionLike {

    /**
     * Nil has no elements, so this unchecked cast is never tested against an element, and every
     * caller shares the same empty instance.
     */
    final val NilLookupResult: java.util.List[RowData] = Nil.asJava.asInstanceOf[java.util.List[RowData]]

}
