package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.RichBatch
import org.apache.flink.table.data.RowData

import scala.collection.mutable

/**
 * Runs the rows of each primary key through [[FiniteStateMachine]] in batch order. The last row of
 * a key goes to the batch its final state names; keys ending Invalid are dropped.
 */
object ClickHouseUpsertExecutionBatchDistributor {

  def apply[A <: RowData](richBatch: RichBatch[A], primaryKeyGetters: Array[RowData.FieldGetter]): ClickHouseUpsertExecutionBatch[A] = {
    val latest = mutable.LinkedHashMap.empty[PrimaryKeyHash[A], WrappedRowData[A]]
    richBatch.foreach { row =>
      val key = PrimaryKeyHash(row, primaryKeyGetters)
      latest(key) = FiniteStateMachine(latest.get(key).map(_.state).getOrElse(RowStates.NotExists), row)
    }
    def batchOf(state: RowState) = richBatch.copyWith(latest.values.filter(_.state == state).map(_.data).toList)
    ClickHouseUpsertExecutionBatch(batchOf(RowStates.Insert), batchOf(RowStates.Update), batchOf(RowStates.Delete))
  }
}
