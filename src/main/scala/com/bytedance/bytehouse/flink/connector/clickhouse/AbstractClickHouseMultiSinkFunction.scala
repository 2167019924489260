package com.bytedance.bytehouse.flink.connector.clickhouse

import java.sql.Driver

import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractClickHouseMultiSinkFunction._
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseCheckpointing.State
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseShardMetrics
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import com.bytedance.bytehouse.flink.table.catalog.Implicits._
import com.bytedance.bytehouse.flink.table.data.RichRowData
import com.bytedance.bytehouse.jdbc.JdbcStatementOctopus
import com.bytedance.bytehouse.table.QualifiedTableName
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.apache.flink.api.common.state.CheckpointListener
import org.apache.flink.runtime.state.{FunctionInitializationContext, FunctionSnapshotContext}
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction
import org.apache.flink.streaming.api.functions.sink.{RichSinkFunction, SinkFunction}
import org.apache.logging.log4j.LogManager

import scala.collection.mutable
import scala.concurrent.duration.Duration

/**
 * Writes the records of many tables: each record names its table, whose output format is made on
 * its first record (schema and keys from the table cache) and closed once idle for
 * `cleanupInterval`. A DDL record runs on every shard of its table, after the rows before it are
 * written, and the table is read again for the rows after it.
 *
 * The pending batches of many tables share no row type to keep in state, so every output format
 * drains its buffers at each checkpoint.
 */
abstract class AbstractClickHouseMultiSinkFunction[IN](
    tableCache: ClickHouseTableCache,
    cleanupInterval: Duration,
    serializer: RecordSerializer[IN])
  extends RichSinkFunction[IN] with CheckpointedFunction with CheckpointListener {

  @transient private lazy val log = LogManager.getLogger(getClass)

  /** Open output formats with the time of their last record */
  @transient private lazy val outputFormats = mutable.Map.empty[QualifiedTableName, (AbstractMultiSinkOutputFormat, Long)]

  /** Metrics of the closed output formats, carried on by the next format of the same table */
  @transient private lazy val closedMetrics = mutable.Map.empty[QualifiedTableName, AbstractClickHouseShardMetrics]

  private var lastCleanup = System.currentTimeMillis()

  protected def getJdbcStatementOctopus[T <: Driver](qualifiedTableName: QualifiedTableName): JdbcStatementOctopus[T]

  protected def createOutputFormat(
      qualifiedTableName: QualifiedTableName,
      metricsOpt: Option[AbstractClickHouseShardMetrics]): AbstractMultiSinkOutputFormat

  /** Hands the sink's runtime context to the output format and opens it. */
  protected final def setOutputFormatContext(outputFormat: AbstractMultiSinkOutputFormat): Unit = {
    outputFormat.setRuntimeContext(getRuntimeContext)
    outputFormat.open(getRuntimeContext.getTaskInfo.getIndexOfThisSubtask, getRuntimeContext.getTaskInfo.getNumberOfParallelSubtasks)
  }

  override def invoke(value: IN, context: SinkFunction.Context): Unit = {
    val record = serializer.serialize(value)
    val table = record.qualifiedTableName
    if (record.isDdl) {
      closeOutputFormat(table)
      log.info(s"Running DDL on $table: ${record.ddl.sql}")
      Using.resource(getJdbcStatementOctopus(table))(_.arms.foreach(_.op(_ => {})(_().execute(record.ddl.sql))))
      tableCache.evict(table)
    } else {
      val (outputFormat, _) = outputFormats.getOrElseUpdate(table, (createOutputFormat(table, closedMetrics.remove(table)), 0L))
      outputFormat.writeRecord(record)
      outputFormats(table) = (outputFormat, System.currentTimeMillis())
    }
    closeIdleOutputFormats()
  }

  private def closeIdleOutputFormats(): Unit = {
    val now = System.currentTimeMillis()
    if (now - lastCleanup >= cleanupInterval.toMillis) {
      lastCleanup = now
      outputFormats.collect { case (table, (_, lastWrite)) if now - lastWrite >= cleanupInterval.toMillis => table }
        .foreach { table =>
          log.info(s"Closing the output format of $table, idle for $cleanupInterval")
          closeOutputFormat(table)
        }
    }
  }

  /** Writes the buffered rows of the table, then closes its output format, keeping its metrics. */
  private def closeOutputFormat(table: QualifiedTableName): Unit =
    outputFormats.remove(table).foreach { case (outputFormat, _) =>
      try outputFormat.waitForShardWriterBuffersDrained(-1L)
      finally outputFormat.close()
      outputFormat.metrics.foreach(closedMetrics(table) = _)
    }

  override def initializeState(ctx: FunctionInitializationContext): Unit = {}

  override def snapshotState(ctx: FunctionSnapshotContext): Unit =
    outputFormats.values.foreach { case (outputFormat, _) => outputFormat.waitForShardWriterBuffersDrained(ctx.getCheckpointId) }

  override def notifyCheckpointComplete(checkpointId: Long): Unit =
    outputFormats.values.foreach(_._1.notifyCheckpointComplete(checkpointId))

  override def notifyCheckpointAborted(checkpointId: Long): Unit =
    outputFormats.values.foreach(_._1.notifyCheckpointAborted(checkpointId))

  /** At the end of the input every buffer is written. */
  override def finish(): Unit =
    outputFormats.values.foreach(_._1.waitForShardWriterBuffersDrained(-1L))

  override def close(): Unit = outputFormats.values.foreach(_._1.close())
}

object AbstractClickHouseMultiSinkFunction {

  type AbstractMultiSinkOutputFormat = AbstractClickHouseShardOutputFormat[RichRowData, State[RichRowData]]

  /** Turns a record of the stream into the table row, or DDL, it carries. */
  trait RecordSerializer[IN] extends Serializable {
    def serialize(record: IN): RichRowData
  }

  /**
   * A table without unique key takes inserts; one with a unique key takes the configured sink
   * mode, upsert by default, keyed by the unique key.
   */
  def createSinkMode(config: ClickHouseConfig, schema: BasicTableSchema, uniqueKeys: Seq[String]): SinkMode =
    if (uniqueKeys.isEmpty) SinkMode.Insert
    else SinkMode(config.sinkMode.getOrElse(SinkMode.Upsert.name), schema.toSchemaWithPrimaryKey(uniqueKeys))
}
