/*
 * Flink sink functions for ClickHouse that hand writing and checkpointing to a shard output
 * format. The sealed base has two final subclasses, Insert and Upsert, which narrow the output
 * format type. The companion's apply chooses between them from the sink mode.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseCheckpointing.State
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.runtime.state.FunctionSnapshotContext
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType

sealed abstract class ClickHouseSinkFunction[A <: RowData](override protected val outputFormat: ClickHouseShardOutputFormat[A])
  extends AbstractClickHouseSinkFunction[A, State[A]] {

  override def snapshotState(ctx: FunctionSnapshotContext): Unit = {
    // The buffer is emptied first so that, after checkpoint, it holds only entries from this
    // checkpoint and none left from an earlier snapshot.
    recordsCarriedForward.clear()
    outputFormat.checkpoint(ctx.getCheckpointId, recordsCarriedForward)
  }
}

object ClickHouseSinkFunction extends Serializable {
  final class Insert[A <: RowData](override protected val outputFormat: ClickHouseShardOutputFormat.Insert[A])
    extends ClickHouseSinkFunction[A](outputFormat) {}

  final class Upsert[A <: RowData](override protected val outputFormat: ClickHouseShardOutputFormat.Upsert[A])
    extends ClickHouseSinkFunction[A](outputFormat) {}

  /** An insert sink in the insert mode, else an upsert sink in the given mode. */
  def apply[A <: RowData](config: ClickHouseConfig, fieldNames: Array[String], fieldTypes: Array[DataType],
                          typeInfo: TypeInformation[A])(sinkMode: SinkMode): ClickHouseSinkFunction[A] =
    // Only SinkMode.Insert gives an Insert sink. Every other mode, such as upsert-no-delete, gives
    // an Upsert sink whose output format receives that mode.
    if (sinkMode == SinkMode.Insert) new Insert(new ClickHouseShardOutputFormat.Insert(config, fieldNames, fieldTypes, typeInfo))
    else new Upsert(new ClickHouseShardOutputFormat.Upsert(config, fieldNames, fieldTypes, typeInfo)(sinkMode))
}
