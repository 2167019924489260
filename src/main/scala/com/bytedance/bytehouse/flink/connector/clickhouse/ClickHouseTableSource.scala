/*
 * Exposes a ClickHouse table to Flink both as a scan source and as a lookup source. A scan reads
 * every schema column, in schema order, through ClickHouseSource and reports insert-only rows.
 * Lookup providers are built by ClickHouseLookupFunction's companion from the planner's key paths.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import scala.collection.JavaConverters._

import com.bytedance.bytehouse.flink.connector.clickhouse.source.ClickHouseSource
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.ChangelogMode
import org.apache.flink.table.connector.source.{DynamicTableSource, LookupTableSource, ScanTableSource, SourceProvider}

/**
 * A 'connector'='clickhouse' table read by a bounded scan (`scan.*` options, `filter-condition`).
 */
class ClickHouseTableSource(schema: ResolvedSchema, config: ClickHouseConfig) extends ScanTableSource with LookupTableSource {

  /**
   * Reads emit only inserts, so the planner sees no updates or deletes from this source.
   */
  override def getChangelogMode: ChangelogMode = ChangelogMode.insertOnly()

  override def getScanRuntimeProvider(ctx: ScanTableSource.ScanContext): ScanTableSource.ScanRuntimeProvider =
    // Names and types are taken from the schema in the same order, so the i-th name pairs with the
    // i-th type.
    SourceProvider.of(new ClickHouseSource(config, schema.getColumnNames.asScala.toArray, schema.getColumnDataTypes.asScala.toArray))

  override def getLookupRuntimeProvider(ctx: LookupTableSource.LookupContext): LookupTableSource.LookupRuntimeProvider =
    // The key paths go through unchanged; the companion reduces each to its top-level column.
    ClickHouseLookupFunction.lookupRuntimeProviderOf(config, schema, ctx.getKeys)

  override def copy(): DynamicTableSource = new ClickHouseTableSource(schema, config)

  override def asSummaryString(): String = s"ClickHouse table source: ${config.database}.${config.tableName}"
}
