/*
 * Binds a Flink metric group to the shared grouped-metrics base and the offset-value mixin, adding
 * no members of its own.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

import org.apache.flink.metrics.MetricGroup

import com.bytedance.bytehouse.flink.metrics.GroupedMetrics
import com.bytedance.bytehouse.flink.metrics.MetricMixins.OffsetValueMetricMixin

final class ByteHouseExecutionOffsetMetrics (override val metricGroup: MetricGroup) extends GroupedMetrics with OffsetValueMetricMixin {}
