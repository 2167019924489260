/*
 * Bundles the table-scoped ClickHouse metric group with an update interval and lookup-latency
 * metrics, so lookup-side metric classes only need to extend this one base; it adds no members of
 * its own.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

import com.bytedance.bytehouse.flink.metrics.{GroupedMetricsIntervalLike, MetricMixins}
import com.bytedance.bytehouse.table.QualifiedTableName
import org.apache.flink.metrics.MetricGroup

abstract class AbstractClickHouseLookupMetrics(override val metricGroup: MetricGroup,
                                               override val updateIntervalSeconds: Int,
                                               override val qualifiedTableName: QualifiedTableName)
  extends AbstractClickHouseMetrics(metricGroup, qualifiedTableName)
    with GroupedMetricsIntervalLike
    with MetricMixins.LookupLatencyMetricMixin {

}
