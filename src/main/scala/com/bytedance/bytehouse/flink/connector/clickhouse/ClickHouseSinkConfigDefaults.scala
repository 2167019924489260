/*
 * Defaults trait for the sink, currently just the shared common defaults.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

trait ClickHouseSinkConfigDefaults extends ClickHouseSinkConfigCommonDefaults {}

object ClickHouseSinkConfigDefaults extends ClickHouseSinkConfigDefaults
