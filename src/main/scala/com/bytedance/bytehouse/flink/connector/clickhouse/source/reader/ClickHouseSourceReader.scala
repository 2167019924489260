/*
 * The reading side of the source. The reader base runs ClickHouseSplitReader, emits its records
 * through ClickHouseRecordEmitter and keeps a ClickHouseSourceSplitState per split. The split
 * reader queues assigned splits, and each fetch dequeues one and runs its LIMIT/OFFSET query on a
 * new prepared statement. The rows are pulled from the open result set as they are emitted. The
 * split counts as finished with that one batch, and finishing it sends the next split request.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source.reader

import java.sql.ResultSet
import java.util

import scala.collection.JavaConverters._
import scala.collection.mutable

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.source.ClickHouseSource
import com.bytedance.bytehouse.flink.connector.clickhouse.source.split.{ClickHouseSourceSplit, ClickHouseSourceSplitState}
import org.apache.flink.api.connector.source.SourceReaderContext
import org.apache.flink.connector.base.source.reader.{RecordsWithSplitIds, SingleThreadMultiplexSourceReaderBase}
import org.apache.flink.connector.base.source.reader.splitreader.{SplitReader, SplitsChange}
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType

/**
 * The enumerator hands out a split only on request, so the reader asks for one at start and one
 * more each time a split is done.
 */
final class ClickHouseSourceReader(ctx: SourceReaderContext, config: ClickHouseConfig, fieldNames: Array[String], fieldTypes: Array[DataType])
    extends SingleThreadMultiplexSourceReaderBase[RichClickHouseRecordV2, RowData, ClickHouseSourceSplit, ClickHouseSourceSplitState](
      () => new ClickHouseSplitReader(config, fieldNames),
      new ClickHouseRecordEmitter(fieldNames, fieldTypes),
      ctx.getConfiguration,
      ctx
    ) {

  override def start(): Unit = {
    super.start()
    // A restored reader that already holds splits skips this request; it asks for more when those
    // splits finish.
    if (getNumberOfCurrentlyAssignedSplits == 0) context.sendSplitRequest()
  }

  override protected def onSplitFinished(finishedSplits: util.Map[String, ClickHouseSourceSplitState]): Unit =
    // Only one request is sent, however many splits the map holds.
    context.sendSplitRequest()

  override protected def initializedState(split: ClickHouseSourceSplit): ClickHouseSourceSplitState =
    new ClickHouseSourceSplitState(split)

  override protected def toSplitType(splitId: String, state: ClickHouseSourceSplitState): ClickHouseSourceSplit =
    // Checkpoints store the unread remainder, with the start moved forward by the rows already
    // emitted.
    state.toSplit
}

/**
 * Each fetch runs the query of one split. Its rows are read from the result set as they are
 * emitted, and the split is finished with them.
 */
final class ClickHouseSplitReader(config: ClickHouseConfig, fieldNames: Array[String])
    extends SplitReader[RichClickHouseRecordV2, ClickHouseSourceSplit] {

  private val splits = mutable.Queue.empty[ClickHouseSourceSplit]

  /**
   * Lazy, so the JDBC statement is first made on the first fetch rather than when the reader is
   * built.
   */
  private lazy val stmt = ClickHouseSource.jdbcStatement(config)

  private lazy val sql = ClickHouseSource.sqlSelectSplit(config, fieldNames)

  override def handleSplitsChanges(splitsChanges: SplitsChange[ClickHouseSourceSplit]): Unit =
    splits ++= splitsChanges.splits().asScala

  override def fetch(): RecordsWithSplitIds[RichClickHouseRecordV2] = {
    val split = splits.dequeue()
    val rs = stmt.op(_ => {}) { s =>
      s().getConnection.prepareStatement(sql).tap { ps =>
        // For example, a split with start offset 2000 and size 1000 runs with LIMIT 1000 OFFSET
        // 2000.
        ps.setLong(1, split.splitSize)
        ps.setLong(2, split.startOffset)
      }.executeQuery()
    }
    new SplitRecords(split.splitId(), rs)
  }

  override def wakeUp(): Unit = ()

  override def close(): Unit = stmt.close()

  private final class SplitRecords(splitId: String, rs: ResultSet) extends RecordsWithSplitIds[RichClickHouseRecordV2] {

    /**
     * nextSplit returns the ID once and then null, so each batch carries a single split.
     */
    private var nextSplitId = Option(splitId)

    override def nextSplit(): String = nextSplitId.tap(_ => nextSplitId = None).orNull

    override def nextRecordFromSplit(): RichClickHouseRecordV2 =
      // Null tells the base that the split has no more rows.
      if (rs.next()) RichClickHouseRecordV2(config.database, config.tableName, rs) else null

    /**
     * The split is reported finished in the same batch that carries all its rows.
     */
    override def finishedSplits(): util.Set[String] = util.Collections.singleton(splitId)

    override def recycle(): Unit = {
      // Each fetch created its own prepared statement, so recycling closes it along with the
      // result set.
      val ps = rs.getStatement
      rs.close()
      ps.close()
    }
  }
}
