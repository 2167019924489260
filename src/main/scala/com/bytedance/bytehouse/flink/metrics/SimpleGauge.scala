package com.bytedance.bytehouse.flink.metrics

import org.apache.flink.metrics.Gauge

/**
 * Reports the last value given to `report`, 0 before any.
 */
final class SimpleGauge extends Gauge[Long] {
  @volatile private var value: Long = 0L

  def report(n: Long): Unit = value = n

  override def getValue: Long = value
}
