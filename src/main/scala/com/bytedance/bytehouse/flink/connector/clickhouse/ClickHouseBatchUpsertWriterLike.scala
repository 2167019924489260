package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.api.common.state.State
import org.apache.flink.table.data.RowData

/**
 * Upsert flows; the primary key getters come from the sink mode, and a mode without a primary key
 * (delete-only) has none.
 */
trait ClickHouseBatchUpsertWriterLike[A <: RowData, B <: State] extends ClickHouseBatchWriter[A, B] {
  lazy val primaryKeyGetters: Array[RowData.FieldGetter] = sinkMode match {
    case mode: SinkMode.UpsertLike => mode.primaryKeyGetters
    case _ => Array.empty
  }
}
