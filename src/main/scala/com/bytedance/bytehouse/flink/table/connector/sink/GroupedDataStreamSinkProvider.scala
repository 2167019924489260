/*
 * Keys the row stream by a group number before attaching the given sink function, so rows with the
 * same number reach the same sink subtask. Each consumeDataStream call builds the grouping
 * strategy from the physical column names and types and from the config's group-by key, expression
 * and group count; if it cannot be built, planning stops with an IllegalArgumentException.
 */
package com.bytedance.bytehouse.flink.table.connector.sink

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigLike
import com.bytedance.bytehouse.flink.connector.clickhouse.selection.ClickHouseGroupingStrategyBuilder
import org.apache.flink.api.java.functions.KeySelector
import org.apache.flink.streaming.api.datastream.{DataStream, DataStreamSink}
import org.apache.flink.streaming.api.functions.sink.SinkFunction
import org.apache.flink.table.connector.ProviderContext
import org.apache.flink.table.connector.sink.DataStreamSinkProvider
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType

/**
 * Groups the rows before the sink (`sink.group-by.key` / `.expression` / `.number-of-groups`), so
 * the rows of a group reach the same sink subtask.
 */
final class GroupedDataStreamSinkProvider(_sinkFunction: SinkFunction[RowData],
                                          physicalColumnNames: Array[String],
                                          physicalColumnDataTypes: Array[DataType],
                                          sinkConfig: ClickHouseConfigLike) extends DataStreamSinkProvider {

  override def consumeDataStream(providerContext: ProviderContext, dataStream: DataStream[RowData]): DataStreamSink[_] = {
    // An unset number of groups is passed as 0; an empty build result throws instead of letting
    // rows through ungrouped.
    val strategy = new ClickHouseGroupingStrategyBuilder()
      .withSchema(physicalColumnNames, physicalColumnDataTypes)
      .withGroupByKey(sinkConfig.resolvedGroupByKey())
      .withGroupByExpression(sinkConfig.groupByExpression)
      .withNumberOfGroups(sinkConfig.groupByNumberOfGroups.getOrElse(0))
      .build()
      .getOrElse(throw new IllegalArgumentException("Failed to build the pre-sink grouping"))
    dataStream
      .keyBy(new KeySelector[RowData, Integer] {
        // The strategy is captured by this selector and shipped with it to the subtasks; the Int
        // it returns is boxed into the key.
        override def getKey(row: RowData): Integer = strategy.selectAndGet(row)
      })
      .addSink(_sinkFunction)
  }
}
