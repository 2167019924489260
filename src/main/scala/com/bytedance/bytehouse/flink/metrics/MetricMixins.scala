/*
 * Stackable mixins that each own a few Flink metrics (counters, meters, histograms, gauges),
 * expose synchronized methods to update and read them, and register them by name. Every mixin
 * overrides register() and calls super.register() first, so a class that mixes in several of them
 * registers all their metrics with one call, in trait linearization order. Mixins whose meters
 * need a rate window require GroupedMetricsIntervalLike through a self type and use
 * updateIntervalSeconds as the meter timespan; the others only need GroupedMetrics. Each accessor
 * locks the metric object it touches, so threads are serialized per metric.
 */
package com.bytedance.bytehouse.flink.metrics

import com.bytedance.bytehouse.ManifestUtils
import com.bytedance.bytehouse.commons.ChainingOps
import com.bytedance.bytehouse.commons.atomic.Atomic
import com.bytedance.bytehouse.commons.atomic.AtomicMagnet.AtomicLongMagnet

import org.apache.flink.metrics._
import org.apache.flink.runtime.metrics.DescriptiveStatisticsHistogram

object MetricMixins {

  /** Metrics for records & messages ingested from source */
  trait IngestRateMetricMixin extends MetricLike {
    this: GroupedMetricsIntervalLike =>
    private val counterNumIngestedRecords = new SimpleCounter()
    private val histogramIngestRecord = new DescriptiveStatisticsHistogram(60)
    /**
     * markEvent on this meter increments the wrapped counter, so numIngestedRecords and the
     * registered numIngestedRecords counter report the same total.
     */
    private val meterIngestRate = new MeterView(counterNumIngestedRecords, updateIntervalSeconds)

    final def incIngestedRecords(n: Long): Unit = meterIngestRate synchronized {
      meterIngestRate.markEvent(n)
    }

    final def numIngestedRecords: Long = meterIngestRate synchronized {
      meterIngestRate.getCount
    }

    final def ingestRate: Double = meterIngestRate synchronized {
      meterIngestRate.getRate
    }

    override def register(): Unit = {
      super.register()
      registerCounter("numIngestedRecords", counterNumIngestedRecords)
      registerMeter("ingestRate", meterIngestRate)
      registerHistogram("ingestLatency", histogramIngestRecord)
    }
  }

  trait LookupLatencyMetricMixin extends MetricLike {
    this: GroupedMetricsIntervalLike =>
    /**
     * Keeps a window of the last 60 reported latencies, which reportLookupLatency feeds under this
     * histogram's lock.
     */
    private final val lookupLatencyHistogram = new DescriptiveStatisticsHistogram(60)

    final def reportLookupLatency(latency: Long): Unit = lookupLatencyHistogram synchronized {
      lookupLatencyHistogram.update(latency)
    }

    override def register(): Unit = {
      super.register()
      registerHistogram("lookupLatency", lookupLatencyHistogram)
    }
  }

  /** Metrics for flushed records and flush latency */
  trait FlushRateMetricMixin extends MetricLike {
    this: GroupedMetricsIntervalLike =>
    /**
     * Wall-clock start of the running flush in epoch millis, or 0 when no flush is in progress;
     * startFlushing sets it and finishFlushing clears it.
     */
    private val ongoingFlushStartTimeMillis = Atomic(AtomicLongMagnet(0L))
    private val counterNumFlushedRecords = new SimpleCounter()
    private val histogramFlushRecord = new DescriptiveStatisticsHistogram(60)
    private val meterFlushRate = new MeterView(counterNumFlushedRecords, updateIntervalSeconds)

    final def incFlushedRecords(n: Long): Unit = meterFlushRate synchronized {
      meterFlushRate.markEvent(n)
    }

    final def numFlushedRecords: Long = meterFlushRate synchronized {
      meterFlushRate.getCount
    }

    final def flushRate: Double = meterFlushRate synchronized {
      meterFlushRate.getRate
    }

    /**
     * Notify that a flush process has scheduled or started
     */
    final def startFlushing(): Unit = {
      // Overwrites any earlier start, so a second call before finishFlushing restarts the
      // measurement; e.g. starting at 1000 ms and finishing at 1250 ms records 250 in
      // flushLatency.
      ongoingFlushStartTimeMillis := System.currentTimeMillis()
    }

    /**
     * Measured from the stored start, so the result is meaningful only between startFlushing and
     * finishFlushing.
     */
    final def ongoingFlushElapsedMillis(): Long = {
      System.currentTimeMillis() - ongoingFlushStartTimeMillis()
    }

    /**
     * Notify that a flush process has finished
     */
    final def finishFlushing(): Unit = histogramFlushRecord synchronized {
      // update last observed flush latency
      histogramFlushRecord.update(ongoingFlushElapsedMillis())
      // reset flush time
      // Cleared while holding the histogram lock, so ongoingFlushStartTime sees either the running
      // flush or 0, never a half-finished state.
      ongoingFlushStartTimeMillis := 0L
    }

    /**
     * Returns the running flush's start time, or 0 when idle, and also records the time elapsed so
     * far in flushLatency; polling a flush that began 5000 ms ago adds a 5000 sample, so a long
     * flush shows up before it finishes.
     */
    final def ongoingFlushStartTime: Long = histogramFlushRecord synchronized {
      import ChainingOps._
      ongoingFlushStartTimeMillis().tap { startTs =>
        // refresh metric observation
        if (startTs > 0) histogramFlushRecord.update(System.currentTimeMillis() - startTs)
      }
    }

    override def register(): Unit = {
      super.register()
      registerCounter("numFlushedRecords", counterNumFlushedRecords)
      // The flush-rate meter is exposed under the name consumptionSpeed, not flushRate.
      registerMeter("consumptionSpeed", meterFlushRate)
      registerHistogram("flushLatency", histogramFlushRecord)
    }
  }

  trait RejectedRecordsMetricMixin extends MetricLike {
    this: GroupedMetrics =>
    private val counterNumRejectedRecords = new SimpleCounter()

    final def incRejectedRecords(n: Long): Unit = counterNumRejectedRecords synchronized {
      counterNumRejectedRecords.inc(n)
    }

    final def numRejectedRecords: Long = counterNumRejectedRecords synchronized {
      counterNumRejectedRecords.getCount
    }

    override def register(): Unit = {
      super.register()
      registerCounter("numRejectedRecords", counterNumRejectedRecords)
    }
  }

  trait PendingBatchesMetricMixin extends MetricLike {
    this: GroupedMetrics =>
    private val counterPendingBatches = new SimpleCounter()
    /**
     * The count is increments minus decrements and is not clamped at zero, so each
     * decPendingBatches should match an earlier increment.
     */
    final def incPendingBatches(n: Long): Unit = counterPendingBatches synchronized {
      counterPendingBatches.inc(n)
    }
    final def decPendingBatches(n: Long): Unit = counterPendingBatches synchronized {
      counterPendingBatches.dec(n)
    }

    final def numPendingBatches: Long = counterPendingBatches synchronized {
      counterPendingBatches.getCount
    }

    override def register(): Unit = {
      super.register()
      registerCounter("numPendingBatches", counterPendingBatches)
    }
  }

  trait OffsetValueMetricMixin extends MetricLike {
    this: GroupedMetrics =>
    private val offset = new SimpleGauge
    /**
     * Both this write and getOffSet lock the gauge object, so a read never interleaves with a
     * report.
     */
    final def reportOffset(n: Long): Unit = offset synchronized {
      offset.report(n)
    }
    final def getOffSet: Long = offset synchronized {
      offset.getValue
    }

    override def register(): Unit = {
      super.register()
      registerGauge("offset", offset)
    }
  }

  trait ConnectorVersionMetricMixin extends MetricLike {
    this: GroupedMetrics =>
    override def register(): Unit = {
      import ChainingOps._
      super.register()
      // getValue calls ManifestUtils.manifestImplVersion on every read rather than caching it;
      // pipe hands the new gauge to registerGauge.
      new Gauge[String] {
        override def getValue: String = ManifestUtils.manifestImplVersion
      }.pipe(registerGauge("manifestVersion", _))
    }
  }
}
