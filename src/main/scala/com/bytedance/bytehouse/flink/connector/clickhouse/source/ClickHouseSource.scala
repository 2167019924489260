/*
 * A bounded Flink source over one ClickHouse table, plus the SQL it runs. A fresh enumerator gets
 * its state from a count query run once, covering offsets 0 up to that count with the configured
 * max split size. A restored enumerator takes its state from the checkpoint instead. Readers open
 * their own statements through jdbcStatement and page through sqlSelectSplit. Both queries use the
 * same database, table and filter condition, so the enumerator's offsets index the rows the
 * readers' query returns.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source

import com.bytedance.bytehouse.ByteHouseConstants.ClickHouseJdbcScheme
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.WhereClauseSetting
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.commons.net.NetAddress
import com.bytedance.bytehouse.flink.api.connector.source.enumerator.LazySplitEnumerator
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.source.enumerator.ClickHouseSplitEnumeratorState
import com.bytedance.bytehouse.flink.connector.clickhouse.source.reader.ClickHouseSourceReader
import com.bytedance.bytehouse.flink.connector.clickhouse.source.split.{ClickHouseSourceSplit, ClickHouseSourceSplitSerializer}
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseUtils
import com.bytedance.bytehouse.jdbc.JdbcStatementOctopus
import com.bytedance.bytehouse.sql.SelectStatementBuilder
import org.apache.flink.api.connector.source._
import org.apache.flink.core.io.SimpleVersionedSerializer
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType
import org.apache.logging.log4j.LogManager
import ru.yandex.clickhouse.ClickHouseDriver

/**
 * Reads a ClickHouse table once. The enumerator counts the rows of the scan query and hands out
 * row ranges of it as splits; a reader reads a split with LIMIT and OFFSET.
 */
final class ClickHouseSource(config: ClickHouseConfig, fieldNames: Array[String], fieldTypes: Array[DataType])
    extends Source[RowData, ClickHouseSourceSplit, ClickHouseSplitEnumeratorState] {

  /**
   * The range to read is fixed by the count taken when the enumerator is created, so the source
   * has an end.
   */
  override def getBoundedness: Boundedness = Boundedness.BOUNDED

  override def createEnumerator(ctx: SplitEnumeratorContext[ClickHouseSourceSplit]): SplitEnumerator[ClickHouseSourceSplit, ClickHouseSplitEnumeratorState] =
    // The count query runs here. For example, a count of 2500 with a max split size of 1000 gives
    // a state over [0, 2500), handed out as splits of at most 1000 rows. Rows added after this
    // point lie outside the range.
    restoreEnumerator(ctx, new ClickHouseSplitEnumeratorState(0L, ClickHouseSource.countRecords(config), config.scanMaxSplitSize))

  override def restoreEnumerator(ctx: SplitEnumeratorContext[ClickHouseSourceSplit],
                                 state: ClickHouseSplitEnumeratorState): SplitEnumerator[ClickHouseSourceSplit, ClickHouseSplitEnumeratorState] =
    // Creation goes through this path too, so a fresh job is a restore from a state that starts at
    // offset 0.
    new LazySplitEnumerator(ctx, state)

  override def createReader(ctx: SourceReaderContext): SourceReader[RowData, ClickHouseSourceSplit] =
    new ClickHouseSourceReader(ctx, config, fieldNames, fieldTypes)

  override def getSplitSerializer: SimpleVersionedSerializer[ClickHouseSourceSplit] = ClickHouseSourceSplitSerializer

  override def getEnumeratorCheckpointSerializer: SimpleVersionedSerializer[ClickHouseSplitEnumeratorState] =
    // Restoring from this state does not run the count again.
    ClickHouseSplitEnumeratorState.Serializer
}

object ClickHouseSource {

  @transient private lazy val log = LogManager.getLogger(getClass)

  /** The scan host where one is set, else the shards of the table. */
  def jdbcStatement(config: ClickHouseConfig): JdbcStatementOctopus[ClickHouseDriver] =
    // When a scan host is set, the one address is built from it, the scan port and the ClickHouse
    // JDBC scheme. Otherwise the Option is empty and the statement falls back to the table's
    // shards.
    ClickHouseUtils.getServerJdbcStatement(config.scanHost.map(NetAddress(_, config.scanPort).schemedBy(ClickHouseJdbcScheme)), config)

  /** `SELECT count() FROM db.t [WHERE filter-condition]` */
  def sqlCount(config: ClickHouseConfig): String =
    new SelectStatementBuilder().select("count()").from(config.database, config.tableName).where(config.filterCondition.orNull).build()

  /**
   * `SELECT cols FROM db.t [WHERE filter-condition] [ORDER BY scan.order-by] LIMIT ? OFFSET ?`,
   * the split's size and start offset as parameters.
   */
  def sqlSelectSplit(config: ClickHouseConfig, fieldNames: Array[String]): String =
    // LIMIT takes parameter 1 and OFFSET parameter 2. ClickHouseSplitReader binds the split size
    // and start offset in that order.
    ClickHouseSqlUtils.sqlSelect(fieldNames, config.database, config.tableName, WhereClauseSetting(config.filterCondition.orNull)) +
      config.scanOrderBy.map(" ORDER BY " + _).getOrElse("") + " LIMIT ? OFFSET ?"

  private def countRecords(config: ClickHouseConfig): Long = {
    val sql = sqlCount(config)
    val count = Using.resource(jdbcStatement(config)) { stmt =>
      // Nothing needs resetting before a retry, so the first function is a no-op. A count query
      // yields exactly one row, so next is called once and column 1 is read. Using.resource closes
      // the result set and the statement even on failure.
      stmt.op(_ => {})(s => Using.resource(s().executeQuery(sql)) { rs => rs.next(); rs.getLong(1) })
    }
    log.info(s"$count record(s) to read: $sql")
    count
  }
}
