/*
 * Mixin for Flink dynamic table sinks writing to ClickHouse. It records the changelog mode the
 * planner passes to getChangelogMode, so subclasses can read it back later through
 * getUpstreamChangelogMode. It also builds the runtime provider around a given sink function. The
 * recorded mode exists only after getChangelogMode has run; until then the getter returns None and
 * logs a warning.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.commons.atomic.Atomic
import com.bytedance.bytehouse.commons.ChainingOps
import com.bytedance.bytehouse.commons.StringOps
import com.bytedance.bytehouse.flink.table.connector.sink.GroupedDataStreamSinkProvider
import org.apache.flink.streaming.api.functions.sink.SinkFunction
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.ChangelogMode
import org.apache.flink.table.connector.sink.{DynamicTableSink, SinkFunctionProvider}
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.LogManager

import scala.collection.JavaConverters._

trait ClickHouseTableSinkLike extends DynamicTableSink {

  import ChainingOps._

  ////

  @transient private lazy val log = LogManager.getLogger(this.getClass)

  ////

  // Options for configuring sink to ClickHouse

  protected val schema: ResolvedSchema

  protected val config: ClickHouseConfigLike

  ////

  private val upstreamChangelogMode = Atomic(Option.empty[ChangelogMode])

  /**
   * Reads the value stored by getChangelogMode; tap only logs on None and passes the option
   * through unchanged.
   */
  protected final def getUpstreamChangelogMode: Option[ChangelogMode] = {
    upstreamChangelogMode.apply().tap {
      case None =>
        log.warn(s"Changelog mode of upstream is unavailable for table ${config.database.backQuotedIfNot}.${config.tableName.backQuotedIfNot}")
      case _ =>
    }
  }

  ////

  override def getChangelogMode(requestedMode: ChangelogMode): ChangelogMode = {
    // Only an insert-only request passes without a primary key; any update or delete request on a
    // keyless schema throws IllegalArgumentException.
    require(
      requestedMode == ChangelogMode.insertOnly() || schema.getPrimaryKey.isPresent,
      "Declare primary key for sink table when query contains update/delete records"
    )
    // Copy changelog mode from upstream query.
    upstreamChangelogMode := Some(requestedMode)
    // The requested mode is accepted as is, so the sink consumes exactly what upstream produces.
    requestedMode
  }

  ////

  protected final def sinkFunctionProviderOf(sinkFunction: SinkFunction[RowData]): DynamicTableSink.SinkRuntimeProvider = {
    // When a group-by key resolves, the grouped provider receives the physical column names and
    // types; flush parallelism is not consulted on this path.
    if (config.resolvedGroupByKey().isDefined) {
      new GroupedDataStreamSinkProvider(
        _sinkFunction = sinkFunction,
        physicalColumnNames = schema.getColumnNames.asScala.toArray,
        physicalColumnDataTypes = schema.getColumnDataTypes.asScala.toArray,
        sinkConfig = config
      )
    } else {
      config.retrieveFlushParallelism() match {
        // Only a positive value sets parallelism; for example Some(0) or None falls through to the
        // job default.
        case Some(parallelism) if parallelism > 0 =>
          log.info(s"Sink parallelism: $parallelism")
          SinkFunctionProvider.of(sinkFunction, parallelism)
        case _ =>
          log.info(s"Sink parallelism: <default to job>")
          SinkFunctionProvider.of(sinkFunction)
      }
    }
  }

  ////

}
