/*
 * Default values for the ClickHouse connector's settings. They are gathered in one trait that also
 * mixes in the JDBC, batch-writer and metrics defaults. A companion object extends the trait, so
 * the options code can import every value with a wildcard.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.ByteHouseConstants
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.MetricsConfigDefaults
import com.bytedance.bytehouse.flink.connector.clickhouse.selection.ClickHouseShardingStrategy
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscoveryKind
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcConfigDefaults

trait ClickHouseConfigCommonDefaults extends JdbcConfigDefaults
  with BatchWriterConfigDefaults
  with MetricsConfigDefaults {

  final val DefaultShardingStrategy: String = ClickHouseShardingStrategy.NoneSharding.name

  final val DefaultLogQueries = false

  /**
   * This is typed Some rather than a plain String because the queryIdPrefix option passes it
   * unchanged as its default, while the other defaults are wrapped in Some at their use site.
   */
  final val DefaultQueryIdPrefix: Some[String] = Some("flink")

  final val DefaultAutoInferenceEnable = false

  final val DefaultLogInvalidFieldValue = true

  final val DefaultShardDiscoveryKind: String = ClickHouseShardDiscoveryKind.SystemClusters.name

  /**
   * Shard discovery defaults to the ClickHouse HTTP port constant.
   */
  final val DefaultShardDiscoveryServicePort: Int = ByteHouseConstants.ClickHouseHttpPort

  final val DefaultLocalTableSuffix = "_local"
}

object ClickHouseConfigCommonDefaults extends ClickHouseConfigCommonDefaults
