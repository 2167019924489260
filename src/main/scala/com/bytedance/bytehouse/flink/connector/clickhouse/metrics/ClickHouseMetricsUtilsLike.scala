package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigLike
import org.apache.flink.metrics.MetricGroup

trait ClickHouseMetricsUtilsLike {

  /**
   * Metrics of a table register under the key-value groups database and table, so reporters tell
   * tables apart by these two variables.
   */
  protected def baseMetricGroupWithTableName(root: MetricGroup, config: ClickHouseConfigLike): MetricGroup =
    root.addGroup("database", config.database).addGroup("table", config.tableName)
}
