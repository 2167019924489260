/*
 * Builds the runtime sink of a ClickHouse table. It resolves the sink mode from options or the
 * upstream changelog, derives names and types from the schema's physical row type, and hands both
 * with the mode to ClickHouseSinkFunction. The chosen mode is logged per table.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.sink.DynamicTableSink
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType
import org.apache.flink.types.RowKind
import org.apache.logging.log4j.LogManager

import scala.collection.JavaConverters._

/**
 * The sink of a `'connector' = 'clickhouse'` table. The sink mode is `sink.mode`, else upsert when
 * `sink.enable-upsert` is set, else taken from the changelog of the query: insert for insert-only
 * input, upsert-all when it has UPDATE_BEFORE rows, upsert otherwise.
 */
final class ClickHouseTableSink(override protected val schema: ResolvedSchema,
                                override protected val config: ClickHouseConfig) extends ClickHouseTableSinkLike {

  @transient private lazy val log = LogManager.getLogger(getClass)

  /**
   * With sink.mode and upsert unset, changelog [+I, -U, +U] gives upsert-all and [+I, +U, -D]
   * gives upsert. Insert-only input, or an unknown changelog, falls through to Insert.
   */
  private def resolveSinkMode(): SinkMode = config.sinkMode
    .orElse(if (config.isUpsert) Some(SinkMode.Upsert.name) else None)
    .orElse(getUpstreamChangelogMode.filterNot(_.containsOnly(RowKind.INSERT)).map { mode =>
      if (mode.contains(RowKind.UPDATE_BEFORE)) SinkMode.UpsertAll.name else SinkMode.Upsert.name
    })
    .map(SinkMode(_, schema))
    .getOrElse(SinkMode.Insert)

  override def getSinkRuntimeProvider(context: DynamicTableSink.Context): DynamicTableSink.SinkRuntimeProvider = {
    // The physical row type leaves out computed and metadata columns, so only stored columns are
    // written.
    val rowDataType = schema.toPhysicalRowDataType
    val fieldNames = DataType.getFieldNames(rowDataType).asScala.toArray
    val fieldTypes = DataType.getFieldDataTypes(rowDataType).asScala.toArray
    val typeInfo = context.createTypeInformation[RowData](rowDataType)
    val sinkMode = resolveSinkMode()
    log.info(s"Sink mode of table ${config.database}.${config.tableName}: $sinkMode")
    sinkFunctionProviderOf(ClickHouseSinkFunction(config, fieldNames, fieldTypes, typeInfo)(sinkMode))
  }

  /**
   * The copy shares the same schema and config instances.
   */
  override def copy(): DynamicTableSink = new ClickHouseTableSink(schema, config)

  override def asSummaryString(): String = "ClickHouse"
}
