/*
 * Root base for the ClickHouse metric classes: it attaches a Flink MetricGroup and the qualified
 * table name, which subclasses print as a label, to GroupedMetrics.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

import com.bytedance.bytehouse.flink.metrics.GroupedMetrics
import com.bytedance.bytehouse.table.QualifiedTableName
import org.apache.flink.metrics.MetricGroup

abstract class AbstractClickHouseMetrics(override val metricGroup: MetricGroup, val qualifiedTableName: QualifiedTableName)
  extends GroupedMetrics {
}
