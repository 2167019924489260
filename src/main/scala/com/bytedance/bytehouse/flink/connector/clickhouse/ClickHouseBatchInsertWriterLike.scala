/*
 * Sends each flushed batch unchanged to a single insert handler held in an Atomic, so the handler
 * can be replaced without rebuilding the writer. The handler is made lazily on first use and
 * closed after the parent writer.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.commons.atomic.Atomic
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchFlushOperationHandler
import com.bytedance.bytehouse.flink.table.RichBatch
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.api.common.state.State
import org.apache.flink.table.data.RowData

/**
 * Insert flow implementation
 *
 * Covers regular INSERT INTO flows
 */
trait ClickHouseBatchInsertWriterLike[A <: RowData, B <: State]
  extends ClickHouseBatchWriter[A, B] {

  val sinkMode = SinkMode.Insert

  override def close(): Unit = {
    super.close()
    insertHandler().close()
  }

  // Indirection to allow hard-resetting the Insert flow state
  lazy val insertHandler = Atomic { newBatchInsertHandler()() }

  def newBatchInsertHandler(): () => JdbcBatchFlushOperationHandler[A]

  protected def refreshBatchInsertHandler(): Unit = {
    insertHandler.set(newBatchInsertHandler()())
  }

  override def flushRows(
      richBatch: RichBatch[A],
      isRetryable: Boolean
  ): Unit = {

    // Reads the current handler at each flush, so a refresh takes effect from the next batch.
    insertHandler().flushRows(richBatch, isRetryable)

  }
}
