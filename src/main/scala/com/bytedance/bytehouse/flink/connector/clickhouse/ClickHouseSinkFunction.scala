package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseCheckpointing.State
import org.apache.flink.runtime.state.FunctionSnapshotContext
import org.apache.flink.table.data.RowData

/**
 * Sealed, so Insert and Upsert below are the only subclasses; each narrows outputFormat to its own
 * format type.
 */
sealed abstract class ClickHouseSinkFunction[A <: RowData](override protected val outputFormat: ClickHouseShardOutputFormat[A])
  extends AbstractClickHouseSinkFunction[A, State[A]] {

  override def snapshotState(ctx: FunctionSnapshotContext): Unit = {
    // Cleared first so the buffer handed to the checkpoint call starts empty and keeps nothing
    // from an earlier snapshot.
    recordsCarriedForward.clear()
    outputFormat.checkpoint(ctx.getCheckpointId, recordsCarriedForward)
  }
}

object ClickHouseSinkFunction extends Serializable {
  final class Insert[A <: RowData](override protected val outputFormat: ClickHouseShardOutputFormat.Insert[A])
    extends ClickHouseSinkFunction[A](outputFormat) {}

  final class Upsert[A <: RowData](override protected val outputFormat: ClickHouseShardOutputFormat.Upsert[A])
    extends ClickHouseSinkFunction[A](outputFormat) {}

}
