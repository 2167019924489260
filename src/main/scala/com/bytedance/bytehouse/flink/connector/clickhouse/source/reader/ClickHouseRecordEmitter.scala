/*
 * Turns each record fetched by the split reader into a Flink RowData. It also counts the record
 * against its split's state, so a checkpoint knows how far the split has been read.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source.reader

import com.bytedance.bytehouse.flink.api.connector.source.reader.AbstractRecordEmitter
import com.bytedance.bytehouse.flink.connector.clickhouse.source.split.ClickHouseSourceSplitState
import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType

/** Converts the current row of a split's result set into an insert row of the table's fields. */
final class ClickHouseRecordEmitter(fieldNames: Array[String], fieldTypes: Array[DataType])
    extends AbstractRecordEmitter[RichClickHouseRecordV2, RowData, ClickHouseSourceSplitState] {

  private val rowDataConstructor = new ResultSetRowDataConstructor(fieldNames, fieldTypes)

  override protected def toOutput(element: RichClickHouseRecordV2): RowData =
    rowDataConstructor.constructInsert(element.record)

  override protected def onRecordEmitted(element: RichClickHouseRecordV2, splitState: ClickHouseSourceSplitState): Unit =
    // Because each emitted row is counted, the split's checkpointed form skips the rows already
    // sent downstream.
    splitState.recordEmitted()
}
