package com.bytedance.bytehouse.flink.metrics

import org.apache.flink.metrics.{Counter, Gauge, Histogram, Meter}

/**
 * Mixins override `register` and call `super.register()` first, so every stacked mixin registers
 * its metrics into the same group.
 */
trait MetricLike {
  this: GroupedMetrics =>

  def register(): Unit = ()

  protected def registerCounter(name: String, counter: Counter): Counter = metricGroup.counter(name, counter)

  protected def registerMeter(name: String, meter: Meter): Meter = metricGroup.meter(name, meter)

  protected def registerHistogram(name: String, histogram: Histogram): Histogram = metricGroup.histogram(name, histogram)

  protected def registerGauge[T](name: String, gauge: Gauge[T]): Gauge[T] = metricGroup.gauge[T, Gauge[T]](name, gauge)
}
