/*
 * Serves Flink lookup joins on a ClickHouse table. The commons trait builds the shared pieces
 * lazily from the config: shard discovery, a connection with one arm per shard, a key serializer
 * and a SELECT by key. The sync function either sends each key to the reader of its shard or, in
 * full-caching mode, answers from a TTL cache holding the whole table grouped by key hash. The
 * async function hands keys to a batching reader whose handlers run on a work-stealing pool. The
 * companion picks one of the two and may wrap it in Flink's partial cache. open must run before
 * any lookup, and close releases what open built.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.util
import java.util.concurrent.CompletableFuture

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.SettingsClauseSetting
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils
import com.bytedance.bytehouse.commons.{SimpleTtlFullCache, StringOps, Using}
import com.bytedance.bytehouse.commons.Implicits.FutureOps
import com.bytedance.bytehouse.commons.concurrent.ExecutionContextUtils
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseLookupCacheMode._
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseLookupFunctionLike.NilLookupResult
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc._
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.{AbstractClickHouseLookupMetrics, ClickHouseLookupMetrics}
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseUtils
import com.bytedance.bytehouse.flink.connector.jdbc.{JdbcBatchLookupOperationHandler, JdbcRowDataLookupOperationHandler, JdbcRowDataQueryExecutionHandler}
import com.bytedance.bytehouse.flink.table.data.RowDataUtils
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.flink.table.util.BatchLookupSqlConstructor
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement.BySql
import com.bytedance.bytehouse.jdbc.{JdbcPreparedStatementOctopus, JdbcStatementOctopus}
import com.bytedance.bytehouse.shard.ShardDiscoveryFactoryLike
import org.apache.flink.metrics.MetricGroup
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.source.LookupTableSource
import org.apache.flink.table.connector.source.lookup._
import org.apache.flink.table.connector.source.lookup.cache.DefaultLookupCache
import org.apache.flink.table.data.{GenericRowData, RowData}
import org.apache.flink.table.functions.{AsyncLookupFunction, FunctionContext, LookupFunction}
import org.apache.flink.table.types.DataType

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContextExecutorService

/** What the sync and the async lookup function of a ClickHouse table share. */
trait ClickHouseLookupFunctionCommons extends ClickHouseLookupFunctionLike[ClickHouseConfig] {

  /**
   * Transient lazy vals are not serialized with the function; each one is rebuilt on first use in
   * the task after deserialization.
   */
  @transient override protected lazy val shardDiscovery: ShardDiscoveryFactoryLike = new ClickHouseShardDiscovery(config)

  @transient protected lazy val jdbcConfig = ClickHouseUtils.getJdbcConfig(config)

  /**
   * Implicit so that ClickHouseRowSerializer below receives this connection as its implicit conn.
   */
  @transient implicit override protected lazy val jdbcConnection: ClickHouseJdbcConnectionOctopus =
    ClickHouseUtils.getJdbcConnection(config, jdbcConfig)

  @transient override protected lazy val keyRowSerializer: RowSerializer =
    // Binds only the key fields, in keyNames order, to match the `?` order of the WHERE clause. It
    // has no timestamp offset, no delete flag and no logging.
    new ClickHouseRowSerializer(keyNames, keyTypes, None, useDeleteFlag = false, logRecordsOut = false)

  /**
   * Counted from the arms of the connection, so reading it forces the lazy connection and its
   * shard discovery.
   */
  @transient override protected lazy val numShards: Int = jdbcConnection.arms.size

  override protected def commonLookupSettings: SettingsClauseSetting = SettingsClauseSetting.Nil

  override protected def getLookupMetrics: MetricGroup => AbstractClickHouseLookupMetrics = ClickHouseLookupMetrics(_, config)

  override protected val metricsOpt: Option[AbstractClickHouseLookupMetrics] = None

  /** Positions of the key fields among the fields. */
  @transient protected lazy val keyIndices: Array[Int] = keyNames.map(fieldNames.indexOf(_))

  /** SELECT of the fields where each key field equals its parameter. */
  override protected def newLookupPreparedStatement(): JdbcPreparedStatementOctopus[_ <: java.sql.Driver] = {
    // For the keys id and name this gives "`id` = ? AND `name` = ?", with AND between each pair of
    // conditions.
    val where = keyNames.map(_.backQuotedIfNot + " = ?").mkString(" AND ")
    val sql = ClickHouseSqlUtils.sqlSelectWithSettings(config.tableName, fieldNames, Some(where), commonLookupSettings)
    // Discovery is passed as a function, so the statement fetches the shard URLs itself rather
    // than taking a fixed list.
    new ClickHouseJdbcPreparedStatementOctopus(BySql(sql), () => shardDiscovery.retrieveUrls(), jdbcConfig)
  }

  override protected def newLookupStatement(): JdbcStatementOctopus[_ <: java.sql.Driver] =
    new ClickHouseJdbcStatementOctopus(() => shardDiscovery.retrieveUrls(), jdbcConfig)

  protected final def openLookup(ctx: FunctionContext): Unit = {
    initLookup(ctx)
    // After initLookup, one op on the connection opens a statement, passes it to logTableDdl, and
    // Using closes it even if logging throws.
    jdbcConnection.op(_ => {})(c => Using.resource(c().createStatement())(logTableDdl))
  }
}

/** Looks up the rows of a key on the shard that holds it, or in a full cache of the table. */
final class ClickHouseLookupFunction(override protected val config: ClickHouseConfig,
                                     override protected val fieldNames: Array[String],
                                     override protected val fieldTypes: Array[DataType],
                                     override protected val keyNames: Array[String])
  extends LookupFunction with ClickHouseLookupFunctionCommons {

  /**
   * Prepared SELECT by key with one arm per shard. The readers are built on its arms, and it is
   * closed after them.
   */
  @transient private var lookupStatement: JdbcPreparedStatementOctopus[_] = _

  /** One reader per shard, by shard index. */
  @transient private var readers: Vector[ClickHouseLookupReader] = _

  /**
   * Some only in FullCaching mode. The cache is keyed by the field hash code of a key row. It
   * stays null until open runs.
   */
  @transient private var fullCache: Option[SimpleTtlFullCache[Long, util.Collection[RowData]]] = _

  override def open(ctx: FunctionContext): Unit = {
    openLookup(ctx)
    lookupStatement = newLookupPreparedStatement()
    // Readers follow the order of the arms, so the shard id from getShardId must fall in [0,
    // number of arms).
    readers = lookupStatement.arms.map { arm =>
      // Passes a factory rather than a handler, so the reader builds its own handler on the given
      // arm.
      new ClickHouseLookupReader(() => new JdbcRowDataLookupOperationHandler(arm, keyRowSerializer, resultRowDataConstructor))
    }
    fullCache = config.lookupCacheMode match {
      case FullCaching(ttl) => Some(new SimpleTtlFullCache[Long, util.Collection[RowData]](ttl) {
        // The cache obtains its contents from loadTable, which reads every shard.
        override protected def loadAll(): Traversable[(Long, util.Collection[RowData])] = loadTable()
      })
      case _ => None
    }
  }

  override def lookup(keyRow: RowData): util.Collection[RowData] = fullCache match {
    // The key row must be a GenericRowData. Its field hash must equal the keyHashOf value that
    // loadTable grouped by, or the key misses and returns NilLookupResult.
    case Some(cache) => cache.getOrElse(RowDataUtils.getFieldsHashCode(keyRow.asInstanceOf[GenericRowData]), NilLookupResult)
    case None =>
      // Only this path reaches ClickHouse, so a full-cache hit never calls acquireInvoke.
      acquireInvoke()
      // Queries only the shard that getShardId derives from the key row.
      readers(getShardId(keyRow)).lookup(keyRow)
  }

  /** All rows of the table on every shard, grouped by the field hash code of their key. */
  private def loadTable(): Traversable[(Long, util.Collection[RowData])] = Using.resource(newLookupStatement()) { stmt =>
    // The same SELECT as the keyed lookup but with no WHERE, so it returns the whole table.
    val sql = ClickHouseSqlUtils.sqlSelectWithSettings(config.tableName, fieldNames, None, commonLookupSettings)
    // Rows from all shards are merged before grouping. Rows of one key held on shards 0 and 1 end
    // up in one collection.
    stmt.arms
      .flatMap(arm => new JdbcRowDataQueryExecutionHandler(arm).executeQuery(sql, resultRowDataConstructor).asScala)
      .groupBy(JdbcBatchLookupOperationHandler.keyHashOf(_, keyIndices))
      .map { case (keyHash, rows) => keyHash -> (rows.asJava: util.Collection[RowData]) }
  }

  /**
   * Each field is null-checked because open may not have run or may have failed partway. Readers
   * close before the statement whose arms they use, and finishLookup runs last.
   */
  override def close(): Unit = {
    Option(readers).foreach(_.foreach(_.close()))
    Option(lookupStatement).foreach(_.close())
    finishLookup()
  }
}

/**
 * Looks up keys in batches (`lookup.async.*`): `lookup.async.scale-factor` handlers, each with its
 * own connections, run the batches at the same time.
 */
final class ClickHouseAsyncLookupFunction(override protected val config: ClickHouseConfig,
                                          override protected val fieldNames: Array[String],
                                          override protected val fieldTypes: Array[DataType],
                                          override protected val keyNames: Array[String])
  extends AsyncLookupFunction with ClickHouseLookupFunctionCommons {

  /**
   * Work-stealing pool sized by lookupAsyncScaleFactor. It runs the batches and completes the
   * returned futures.
   */
  @transient private var executionContext: ExecutionContextExecutorService = _

  /**
   * lookupAsyncScaleFactor statements. Seq.fill calls newLookupStatement once per element, so each
   * handler gets its own connections.
   */
  @transient private var lookupStatements: Seq[JdbcStatementOctopus[_]] = _

  @transient private var reader: ClickHouseAsyncLookupReaderLike = _

  override def open(ctx: FunctionContext): Unit = {
    openLookup(ctx)
    executionContext = ExecutionContextUtils.newWorkStealingPoolExecutionContext(config.lookupAsyncScaleFactor)
    lookupStatements = Seq.fill(config.lookupAsyncScaleFactor)(newLookupStatement())
    // Without batching each key is a batch of its own; a negative size leaves the interval alone
    // to end a batch.
    val maxBatchSize =
      // For example, batching off gives 1, a size of -1 gives Int.MaxValue, and 50 gives 50.
      if (!config.isBatchLookup) 1 else if (config.lookupMaxBatchSize < 0) Int.MaxValue else config.lookupMaxBatchSize
    // The factory builds one batch handler per statement, so there are as many handlers as the
    // scale factor. Retry delay and attempts come from the shared lookup settings.
    reader = new ClickHouseAsyncBatchLookupReader(keyRowRowConverter, maxBatchSize, config.lookupMaxBatchInterval,
      config.lookupBatchStragglerTimeout, () => lookupStatements.map(newBatchLookupHandler)
    )(executionContext, metrics, retryDelay, retryAttempts)
  }

  /**
   * Builds SQL for a batch of keys by the resolved strategy, with one query handler per shard arm.
   * It routes each key by getShardId and uses keyIndices to match result rows back to keys.
   */
  private def newBatchLookupHandler(stmt: JdbcStatementOctopus[_]): JdbcBatchLookupOperationHandler =
    new JdbcBatchLookupOperationHandler(
      new BatchLookupSqlConstructor(config.resolvedLookupBatchStrategy, config.database, config.tableName, fieldNames,
        fieldTypes, keyNames, commonLookupSettings),
      stmt.arms.map(new JdbcRowDataQueryExecutionHandler(_)),
      getShardId,
      resultRowDataConstructor,
      keyIndices)

  override def asyncLookup(keyRow: RowData): CompletableFuture[util.Collection[RowData]] = {
    acquireInvoke()
    // acquireInvoke runs before the key is queued. The Scala future is turned into a
    // CompletableFuture completed on the same executor.
    reader.asyncLookup(keyRow).asJavaCompletable(executionContext)
  }

  /**
   * The reader closes first because its handlers use the statements and the executor. shutdown
   * does not wait for running tasks.
   */
  override def close(): Unit = {
    Option(reader).foreach(_.close())
    Option(lookupStatements).foreach(_.foreach(_.close()))
    Option(executionContext).foreach(_.shutdown())
    finishLookup()
  }
}

object ClickHouseLookupFunction {

  /**
   * The lookup of a table by the given key columns: sync or async (`lookup.async.scale-factor`),
   * behind Flink's partial cache (`lookup.cache.max-rows` > 0), or with the table fully cached in
   * the sync function (< 0).
   */
  def lookupRuntimeProviderOf(config: ClickHouseConfig,
                              schema: ResolvedSchema,
                              keys: Array[Array[Int]]): LookupTableSource.LookupRuntimeProvider = {
    val fieldNames = schema.getColumnNames.asScala.toArray
    val fieldTypes = schema.getColumnDataTypes.asScala.toArray
    // Each key is a field path; only its head, the top-level column, is kept.
    val keyNames = keys.map(k => fieldNames(k.head))
    // Both are lazy, so only the function the match selects is constructed.
    lazy val syncFunction = new ClickHouseLookupFunction(config, fieldNames, fieldTypes, keyNames)
    lazy val asyncFunction = new ClickHouseAsyncLookupFunction(config, fieldNames, fieldTypes, keyNames)
    config.lookupCacheMode match {
      // Async is chosen only here and under partial caching. With full caching, the sync function
      // is used even when async is configured.
      case NoneCaching if config.isLookupAsync => AsyncLookupFunctionProvider.of(asyncFunction)
      case PartialCaching(maxRows, ttl) =>
        // Keys with no rows are cached as empty results unless lookupCacheSkipMissingKey is set.
        val cache = DefaultLookupCache.newBuilder().maximumSize(maxRows).cacheMissingKey(!config.lookupCacheSkipMissingKey)
        // With no TTL, entries leave the cache only by the maximumSize bound.
        ttl.foreach(t => cache.expireAfterWrite(java.time.Duration.ofMillis(t.toMillis)))
        if (config.isLookupAsync) PartialCachingAsyncLookupProvider.of(asyncFunction, cache.build())
        else PartialCachingLookupProvider.of(syncFunction, cache.build())
      // Covers sync lookup without a cache and full caching, which only the sync function
      // implements.
      case _ => LookupFunctionProvider.of(syncFunction)
    }
  }
}
