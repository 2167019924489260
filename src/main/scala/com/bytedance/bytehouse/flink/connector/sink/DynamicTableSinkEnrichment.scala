/*
 * Declares the hook that builds a Flink DynamicTableSink from a resolved table schema and
 * read-only configuration.
 */
package com.bytedance.bytehouse.flink.connector.sink

import org.apache.flink.configuration.ReadableConfig
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.sink.DynamicTableSink

trait DynamicTableSinkEnrichment {
  protected def createDynamicTableSink(schema: ResolvedSchema, config: ReadableConfig): DynamicTableSink
}
