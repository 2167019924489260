package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils
import com.bytedance.bytehouse.cnch.CnchResultSetUtils
import com.bytedance.bytehouse.commons.{CallByLambdaOperable0, PeriodicTask, Using}
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.atomic.{Atomic, AtomicBoolean}
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseShardMetrics
import com.bytedance.bytehouse.flink.connector.clickhouse.selection.ClickHouseShardingStrategyBuilder
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchFlushOperationHandler
import com.bytedance.bytehouse.flink.table.RichBatch
import com.bytedance.bytehouse.flink.table.data.RowDataValidator
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.jdbc.{JdbcConnectionOctopus, LazyPreparedStatement}
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ResultSetOps
import com.bytedance.bytehouse.table.QualifiedTableName
import org.apache.flink.api.common.io.RichOutputFormat
import org.apache.flink.api.common.state.State
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.configuration.Configuration
import org.apache.flink.metrics.MetricGroup
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.logical.RowType
import org.apache.flink.table.types.DataType
import com.google.common.base.Stopwatch

import java.io.Flushable
import scala.util.{Failure, Success, Try}

/**
 * Creates output format that splits and writes to ClickHouse local table
 */
abstract class AbstractClickHouseShardOutputFormat[A <: RowData, -C <: State](
    config: ClickHouseConfigLike with ClickHouseSinkConfigLike,
    protected val fieldNames: Array[String],
    protected val fieldTypes: Array[DataType],
    val rowDataTypeInfo: TypeInformation[A],
    restoredMetrics: Option[AbstractClickHouseShardMetrics] = None)
    extends RichOutputFormat[A] with Flushable with AutoCloseable {

  protected val jdbcLogLevel = config.typedJdbcLogLevel

  private val qualifiedTable = QualifiedTableName(config.database, config.tableName)

  val isClosed: AtomicBoolean = Atomic(false)

  @transient
  private lazy val log = org.apache.logging.log4j.LogManager.getLogger(getClass)

  @transient
  protected lazy val fieldLogicalTypes = fieldTypes.map(_.getLogicalType)

  @transient
  protected lazy val rowType = RowType.of(fieldLogicalTypes, fieldNames)

  protected def rowDataValidator: RowDataValidator

  /** DDL of the sink table; hash sharding with neither key nor expression reads its sharding key */
  protected def tableDdl: String

  @transient
  final protected lazy val flushAttemptCountTriggerValidation = {
    // The mode is logged only on the first access, because the value is lazy.
    log.info(s"Sink data validation mode: ${config.resolvedSinkDataValidationMode.id}")
    config.resolvedSinkDataValidationMode.flushAttemptCountTriggerValidation
  }

  protected def getShardMetrics: MetricGroup => AbstractClickHouseShardMetrics

  @transient
  final lazy val metrics: Option[AbstractClickHouseShardMetrics] = restoredMetrics match {
    case Some(m) =>
      Some(m)
    case None =>
      Try(getRuntimeContext)
        .map(_.getMetricGroup)
        .map(getShardMetrics)
        .map(_.tap(_.register())) match {
        case Success(m) =>
          Some(m)
        case Failure(ex) =>
          log.warn("Unable to initialize metrics")
          log.debug("Failed to get shard metrics from runtime context", ex)
          None
      }
  }

  /** Periodically logs metrics if activated */
  @transient
  final private lazy val periodicLogMetrics = PeriodicTask.every(config.metricsUpdateInterval, "LogOutputFormatMetrics") {
    // The logging closure is chosen once when the task is built, so metrics that are unavailable
    // at that point stay unlogged for the task's lifetime.
    metrics match {
      case Some(m) =>
        () => m >> log.atLevel(config.typedMetricsLogLevel)
      case None =>
        () => log.debug("Metrics log is unavailable")
    }
  }

  /** Convert: [[RowData]] -> ClickHouse SQL data types */
  protected val rowSerializer: RowSerializer

  /** Batch writers for underlying shards */
  protected val shardWriters: Vector[LazyClickHouseAsyncBatchWriter[A, C]]

  @transient
  final protected lazy val shardWriterConfig = ClickHouseBatchWriter.Config.by(config)

  lazy protected val numShards: Int = shardWriters.size

  final protected def newBatchOperationHandler(opPreparedStmt: CallByLambdaOperable0[LazyPreparedStatement]): JdbcBatchFlushOperationHandler[A] = {
    new JdbcBatchFlushOperationHandler(opPreparedStmt, rowSerializer, config.userDefinedDml, config.jdbcQueryTimeout)
  }

  @transient
  private lazy val shardingStrategy = new ClickHouseShardingStrategyBuilder(config.resolvedShardingStrategy)
      .withNumberOfShards(numShards)
      .withSchema(fieldNames, fieldTypes)
      .withShardingKey(config.resolvedShardingKey)
      .withShardingExpression(config.resolvedShardingExpression)
      .withTableDdl(() => tableDdl)
      .buildAndGet

  @transient
  final protected lazy val partitionerOpt: Option[ClickHousePartitioner[A]] = {
    if (shardWriterConfig.partitionEnabled) {
      Some(new ClickHousePartitioner(fieldNames, fieldTypes, shardWriterConfig))
    } else None
  }

  @transient
  private lazy val rateLimiter = config.getTaskRateLimiter(getRuntimeContext).tap { rl =>
    val rateLimit = rl.rateLimit match {
      case Some(x) => s"$x records/s"
      case None    => "(none)"
    }
    log.info(s"Sink ingest rate limit: $rateLimit")
  }

  /** Writes record to one of the underlying shards */
  override def writeRecord(record: A): Unit = {
    // Throttling happens before shard selection, so records later dropped for a selection failure
    // still count against the rate limit.
    rateLimiter.acquire()()
    // A selection failure fails the write, so no record is dropped. A successful id indexes
    // shardWriters and must lie in 0 until numShards.
    // Applying the lazy writer instantiates it on first use. Every other lifecycle call filters on
    // isInstantiated, so shards that never received data are not created by flush or checkpoint.
    shardWriters(shardingStrategy.selectAndGet(record))().collect(record)
  }

  /**
   * The whole batch goes to the shard chosen for its first record, so every record in it is
   * assumed to share that shard. An empty batch writes nothing, and if shard selection fails the
   * write fails.
   */
  def writeBatch(richBatch: RichBatch[A]): Unit = {
    richBatch.headOption.foreach { record =>
      shardWriters(shardingStrategy.selectAndGet(record))().collectBatch(richBatch)
    }
  }

  override def configure(parameters: Configuration): Unit = {}

  override def flush(): Unit = {
    shardWriters.filter(_.isInstantiated).foreach(_().flush())
  }

  /** The method to invoke before Flink commits the SinkFunction stateful operation */
  def checkpoint(chkId: Long, state: C): Unit = {
    if (config.isCheckpointDrainBuffer) {
      waitForShardWriterBuffersDrained(chkId)
    } else {
      checkpointShardWriterBuffers(chkId, state)
    }
    // Only check exceptions, do NOT flush again !
    shardWriters.filter(_.isInstantiated).foreach(_().throwIfConsumerDead())
    log.info(s"[CHK-$chkId] Completed checkpoint for async batch writers")
  }

  final def waitForShardWriterBuffersDrained(chkId: Long): Unit = {
    // A negative chkId marks the final drain at end of input rather than a numbered checkpoint.
    val tag = if (chkId < 0L) "FINISH" else s"CHK-$chkId"
    log.info(s"[$tag] Preparing for draining the batch queue of each shard writer ...")
    // All writers are signalled before any is awaited, so their buffers drain concurrently instead
    // of one after another.
    shardWriters.filter(_.isInstantiated).foreach(_().signalDrainBuffer())
    log.info(s"[$tag] Waiting for the batch queue of each shard writer to be drained ...")
    shardWriters.filter(_.isInstantiated).foreach(_().waitForBufferDrained())
  }

  private def checkpointShardWriterBuffers(chkId: Long, state: C): Unit = {
    log.atLevel(jdbcLogLevel)
      .log(s"[$qualifiedTable] Start taking State snapshot for checkpoint $chkId")
    try {
      shardWriters.filter(_.isInstantiated).foreach(_().checkpoint(chkId, state))
    } catch {
      // Any snapshot failure, including Errors, is wrapped with the table name and checkpoint id
      // so the checkpoint fails.
      case ex: Throwable =>
        throw new RuntimeException(s"[$qualifiedTable] Failed to take State Snapshot for checkpoint $chkId", ex)
    }
    log.atLevel(jdbcLogLevel)
      .log(s"[$qualifiedTable] Successfully took State snapshot for checkpoint $chkId")
  }

  def notifyCheckpointComplete(checkpointId: Long): Unit = {
    shardWriters.filter(_.isInstantiated)
      .foreach(_().notifyCheckpointComplete(checkpointId))
  }

  def notifyCheckpointAborted(checkpointId: Long): Unit = {
    shardWriters.filter(_.isInstantiated)
      .foreach(_().notifyCheckpointAborted(checkpointId))
  }

  /** Checks that shard writers were constructed and starts periodic metrics logging */
  override def open(taskNumber: Int, numTasks: Int): Unit = {
    val stopwatch = Stopwatch.createStarted()

    // A sink with zero shard writers would make every shard selection invalid, so open fails fast.
    require(numShards > 0, "Failed to construct shard writers")

    stopwatch.stop()
    log.atLevel(jdbcLogLevel)
      .log(s"Constructed $numShards shard writer(s) in ${stopwatch.elapsed().toMillis} ms")

    periodicLogMetrics.startPeriodicTask()
  }

  final protected def logTableDdl(conn: JdbcConnectionOctopus[_]): Unit = {
    val sql = ClickHouseSqlUtils.sqlShowCreateTable(config.database, config.tableName)
    val ddl = conn.op(_ => {})(c => Using.resource(c().createStatement())(stmt => Using.resource(stmt.executeQuery(sql))(
      _.parsedBy(CnchResultSetUtils.showCreateTableResultParserList).head)))
    log.info(s"DDL of sink table:\n${ClickHouseSqlUtils.compact(ddl)}")
  }

  /** Closes all ClickHouse shard writers, report exceptions if exists */
  override def close(): Unit = {
    // To avoid double close
    if (isClosed.compareAndSet(expect = false, value = true)) {
      val numActiveWriters = shardWriters.count(_.isInstantiated)
      log.atLevel(jdbcLogLevel)
        .log(s"Closing ClickHouse shard output format that runs $numActiveWriters batch writer(s) ...")

      try {
        // Every writer is closed in order, then the first failure is rethrown. The periodic metrics
        // task is still stopped by the finally.
        shardWriters.map(sw => Try(sw.close())).collectFirst { case Failure(ex) =>
          val errMsg = "Failed to close ShardWriter, must re-throw to mark job fail and prevent data loss"
          throw new RuntimeException(errMsg, ex)
        }
      } finally {
        periodicLogMetrics.close()
      }
    }
  }

}
