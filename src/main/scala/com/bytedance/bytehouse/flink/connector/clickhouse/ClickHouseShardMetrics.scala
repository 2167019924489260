/*
 * Concrete shard metrics class that hands its constructor arguments to
 * AbstractClickHouseShardMetrics and fixes latestQueryId to None. The companion builds an instance
 * from a ClickHouseConfig and a root metric group.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.{AbstractClickHouseShardMetrics, ClickHouseMetricsUtilsLike}
import com.bytedance.bytehouse.table.QualifiedTableName
import org.apache.flink.metrics.MetricGroup

final class ClickHouseShardMetrics(override val metricGroup: MetricGroup,
                                   override val updateIntervalSeconds: Int,
                                   override val qualifiedTableName: QualifiedTableName,
                                   logMetricsWhenIdle: Boolean = true)
  extends AbstractClickHouseShardMetrics(metricGroup, updateIntervalSeconds, qualifiedTableName, logMetricsWhenIdle) {
  /**
   * Typing the value as None.type means this class can never carry a query id.
   */
  override protected val latestQueryId: None.type = None
}

object ClickHouseShardMetrics extends ClickHouseMetricsUtilsLike {

  /**
   * toSeconds truncates, so a 1500 ms interval becomes 1 second. The metric group comes from
   * baseMetricGroupWithTableName.
   */
  def apply(rootMetricGroup: MetricGroup, config: ClickHouseConfig): ClickHouseShardMetrics = {
    new ClickHouseShardMetrics(
      baseMetricGroupWithTableName(rootMetricGroup, config),
      config.metricsUpdateInterval.toSeconds.toInt,
      new QualifiedTableName(config.database, config.tableName),
      logMetricsWhenIdle = config.logMetricsWhenIdle)
  }
}
