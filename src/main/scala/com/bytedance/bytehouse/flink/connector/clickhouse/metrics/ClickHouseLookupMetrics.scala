/*
 * Builds lookup metrics for one ClickHouse table. The companion's apply derives a table-scoped
 * metric group, an update interval in seconds and a qualified table name from the config, then
 * hands them to the concrete class.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

import org.apache.flink.metrics.MetricGroup

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigLike
import com.bytedance.bytehouse.table.QualifiedTableName

/**
 * Adds nothing of its own; each constructor value is passed straight to
 * AbstractClickHouseLookupMetrics.
 */
final class ClickHouseLookupMetrics(
                          override val metricGroup: MetricGroup,
                          override val updateIntervalSeconds: Int,
                          override val qualifiedTableName: QualifiedTableName
                        ) extends AbstractClickHouseLookupMetrics(metricGroup, updateIntervalSeconds, qualifiedTableName) {
}

/**
 * The mixed-in baseMetricGroupWithTableName scopes the root group by table before the metrics are
 * built.
 */
object ClickHouseLookupMetrics extends ClickHouseMetricsUtilsLike {
  /**
   * The interval is truncated to whole seconds, so 1500 ms becomes 1 and anything under one second
   * becomes 0.
   */
  def apply(rootMetricGroup: MetricGroup, config: ClickHouseConfigLike): ClickHouseLookupMetrics = new ClickHouseLookupMetrics(
    baseMetricGroupWithTableName(rootMetricGroup, config),
    config.metricsUpdateInterval.toSeconds.toInt,
    QualifiedTableName(config.database, config.tableName)
  )
}
