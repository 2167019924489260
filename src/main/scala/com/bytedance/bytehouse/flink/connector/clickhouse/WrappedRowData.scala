package com.bytedance.bytehouse.flink.connector.clickhouse

import org.apache.flink.table.data.RowData

/** @param state result of automaton */
private final case class WrappedRowData[A <: RowData](state: RowState, data: A)
