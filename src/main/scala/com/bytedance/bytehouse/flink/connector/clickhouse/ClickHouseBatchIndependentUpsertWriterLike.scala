/*
 * Splits each flushed batch by primary key into insert, delete and update parts and sends each
 * part to its own JDBC flush handler. The three handlers are made once, when the trait is
 * initialized, from factories the concrete writer supplies, and are closed after the parent
 * writer.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchFlushOperationHandler
import com.bytedance.bytehouse.flink.table.RichBatch
import org.apache.flink.api.common.state.State
import org.apache.flink.table.data.RowData

/**
 * Upsert flow implementation with a separate statement for each Row Kind
 */
trait ClickHouseBatchIndependentUpsertWriterLike[A <: RowData, B <: State]
  extends ClickHouseBatchUpsertWriterLike[A, B] {

  def newBatchInsertHandler(): () => JdbcBatchFlushOperationHandler[A]
  def newBatchDeleteHandler(): () => JdbcBatchFlushOperationHandler[A]
  def newBatchUpdateHandler(): () => JdbcBatchFlushOperationHandler[A]

  /**
   * Built during trait initialization, so these factories run before fields of the extending class
   * are set.
   */
  private val insertHandler = newBatchInsertHandler()()
  private val deleteHandler = newBatchDeleteHandler()()
  private val updateHandler = newBatchUpdateHandler()()

  override def close(): Unit = {
    super.close()
    insertHandler.close()
    deleteHandler.close()
    updateHandler.close()
  }

  override def flushRows(
      richBatch: RichBatch[A],
      isRetryAble: Boolean
  ): Unit = {

    val clickhouseUpsertExecutionBatch =
      ClickHouseUpsertExecutionBatchDistributor(richBatch, primaryKeyGetters)

    // Order is insert, delete, update; if one flush throws, the later parts of this batch are not
    // flushed.
    insertHandler.flushRows(clickhouseUpsertExecutionBatch.insert, isRetryAble)
    deleteHandler.flushRows(clickhouseUpsertExecutionBatch.delete, isRetryAble)
    updateHandler.flushRows(clickhouseUpsertExecutionBatch.update, isRetryAble)

  }
}
