package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseCheckpointing.{FunctionInitializationContextOps, State}
import com.bytedance.bytehouse.flink.table.BatchBuffer
import org.apache.flink.api.common.state.CheckpointListener
import org.apache.flink.configuration.Configuration
import org.apache.flink.runtime.state.{FunctionInitializationContext, FunctionSnapshotContext}
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction
import org.apache.flink.streaming.api.functions.sink.{RichSinkFunction, SinkFunction}
import org.apache.flink.table.data.RowData

/**
 * Writes each record through the output format. The checkpoint state keeps the batches not yet
 * flushed (when buffers are not drained on checkpoint); after a restore they are written again
 * once the format is open.
 */
abstract class AbstractClickHouseSinkFunction[A <: RowData, S <: State[A]]
  extends RichSinkFunction[A] with CheckpointedFunction with CheckpointListener {

  protected val outputFormat: AbstractClickHouseShardOutputFormat[A, S]

  protected var recordsCarriedForward: S = _

  private var isRestored = false

  override def initializeState(ctx: FunctionInitializationContext): Unit = {
    recordsCarriedForward = ctx.initState(AbstractClickHouseSinkFunction.StateName, outputFormat.rowDataTypeInfo).asInstanceOf[S]
    isRestored = ctx.isRestored
  }

  override def open(parameters: Configuration): Unit = {
    outputFormat.setRuntimeContext(getRuntimeContext)
    outputFormat.open(getRuntimeContext.getTaskInfo.getIndexOfThisSubtask, getRuntimeContext.getTaskInfo.getNumberOfParallelSubtasks)
    if (isRestored) ClickHouseCheckpointing.restoreToOutputFormat(outputFormat, recordsCarriedForward, new BatchBuffer[A])
  }

  override def invoke(value: A, context: SinkFunction.Context): Unit = outputFormat.writeRecord(value)

  override def notifyCheckpointComplete(checkpointId: Long): Unit = outputFormat.notifyCheckpointComplete(checkpointId)

  override def notifyCheckpointAborted(checkpointId: Long): Unit = outputFormat.notifyCheckpointAborted(checkpointId)

  /** At the end of the input every buffer is flushed. */
  override def finish(): Unit = outputFormat.waitForShardWriterBuffersDrained(-1L)

  override def close(): Unit = outputFormat.close()
}

object AbstractClickHouseSinkFunction {
  final val StateName = "clickhouse-sink-pending-batches"
}
