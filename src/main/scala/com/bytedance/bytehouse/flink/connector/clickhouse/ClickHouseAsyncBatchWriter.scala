package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.RichBatch
import org.apache.flink.api.common.state.State
import org.apache.flink.table.data.RowData

/**
 * Buffers the rows of one shard into batches and flushes them in the background. The checkpoint
 * state is contravariant, like [[LazyClickHouseAsyncBatchWriter]]'s.
 */
trait ClickHouseAsyncBatchWriter[A <: RowData, -C <: State] extends AutoCloseable {

  def collect(record: A): Unit

  /** Flushes a whole batch as it is, e.g. one replayed from the checkpoint state. */
  def collectBatch(richBatch: RichBatch[A]): Unit

  /** Hands the buffered rows over as a batch to be flushed. */
  def flush(): Unit

  /** Rethrows the failure that stopped the background flushes, if any. */
  def throwIfConsumerDead(): Unit

  def signalDrainBuffer(): Unit

  /** Blocks until every batch handed over before [[signalDrainBuffer]] has been flushed. */
  def waitForBufferDrained(): Unit

  /** Keeps the rows that are not yet flushed in the state. */
  def checkpoint(chkId: Long, state: C): Unit

  def addCheckpointState(richBatch: RichBatch[A], state: C): Unit

  def notifyCheckpointComplete(chkId: Long): Unit

  def notifyCheckpointAborted(chkId: Long): Unit
}
