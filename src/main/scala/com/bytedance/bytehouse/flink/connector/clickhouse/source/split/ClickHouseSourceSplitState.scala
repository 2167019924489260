package com.bytedance.bytehouse.flink.connector.clickhouse.source.split

/**
 * A split being read. Its checkpointed form holds only the rows not yet emitted, so a restored
 * reader goes on where this one stopped.
 */
final class ClickHouseSourceSplitState(split: ClickHouseSourceSplit) {

  private var emittedRecords = 0L

  def recordEmitted(): Unit = emittedRecords += 1

  def toSplit: ClickHouseSourceSplit =
    ClickHouseSourceSplit(split.startOffset + emittedRecords, split.splitSize - emittedRecords)
}
