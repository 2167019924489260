/*
 * Sends each flushed batch whole, without splitting it by row kind, to one upsert handler built
 * from the writer's factory during trait initialization, and closes that handler after the parent
 * writer.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchFlushOperationHandler
import com.bytedance.bytehouse.flink.table.RichBatch
import org.apache.flink.api.common.state.State
import org.apache.flink.table.data.RowData

/**
 * Upsert flow implementation with a batch-unified interface
 */
trait ClickHouseBatchUnifiedUpsertWriterLike[A <: RowData, B <: State]
  extends ClickHouseBatchUpsertWriterLike[A, B] {
  def newBatchUpsertHandler(): () => JdbcBatchFlushOperationHandler[A]

  private val updateHandler = newBatchUpsertHandler()()

  override def close(): Unit = {
    super.close()
    updateHandler.close()
  }

  override def flushRows(richBatch: RichBatch[A], isRetryAble: Boolean): Unit = {
    updateHandler.flushRows(richBatch, isRetryAble)
  }
}
