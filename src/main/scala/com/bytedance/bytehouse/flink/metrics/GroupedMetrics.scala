/*
 * Base traits that give metric holders a Flink MetricGroup and a lazy per-class logger; the
 * interval variant adds a refresh period in seconds.
 */
package com.bytedance.bytehouse.flink.metrics

import org.apache.flink.metrics._
import org.apache.logging.log4j.LogManager

trait GroupedMetrics {
  @transient
  protected lazy val log = LogManager.getLogger(this.getClass)
  val metricGroup: MetricGroup
}

trait GroupedMetricsIntervalLike extends GroupedMetrics {
  val updateIntervalSeconds: Int
  log.debug(s"Refreshing metrics every $updateIntervalSeconds seconds")
}
