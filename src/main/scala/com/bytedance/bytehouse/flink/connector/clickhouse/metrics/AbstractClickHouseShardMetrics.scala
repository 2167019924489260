/*
 * Combines shard-side ingest, flush, rejection and pending-batch metrics with an update interval
 * and renders them as one log line through >>. Subclasses supply the query id of the latest flush.
 * The line is skipped while both rates and the pending count are zero, unless idle logging is
 * enabled.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

import com.bytedance.bytehouse.flink.metrics.{GroupedMetricsIntervalLike, MetricMixins}
import com.bytedance.bytehouse.table.QualifiedTableName
import org.apache.flink.metrics.MetricGroup
import org.apache.logging.log4j.LogBuilder

abstract class AbstractClickHouseShardMetrics(override val metricGroup: MetricGroup,
                                              override val updateIntervalSeconds: Int,
                                              override val qualifiedTableName: QualifiedTableName,
                                              logMetricsWhenIdle: Boolean) extends AbstractClickHouseMetrics(metricGroup, qualifiedTableName)
  with GroupedMetricsIntervalLike
  with MetricMixins.ConnectorVersionMetricMixin
  with MetricMixins.IngestRateMetricMixin
  with MetricMixins.FlushRateMetricMixin
  with MetricMixins.RejectedRecordsMetricMixin
  with MetricMixins.PendingBatchesMetricMixin {

  def >>(logBuilder: LogBuilder): Unit = {
    // only logs while data is being processed, unless logMetricsWhenIdle is set
    val currIngestRate = ingestRate
    val currFlushRate = flushRate
    val currPendingBatch = numPendingBatches
    val isDataBeingProcessed = (currIngestRate != 0) || (currFlushRate != 0) || (currPendingBatch != 0L)

    if (isDataBeingProcessed || logMetricsWhenIdle) {
      val flushStartTs = ongoingFlushStartTime
      // A positive start time means a flush is running; for example, one started 1500ms ago adds
      // ", [ONGOING] 1500ms", plus the query id if one is known.
      val flushElapsedLog = if (flushStartTs > 0L) {
        s", [ONGOING] ${System.currentTimeMillis() - flushStartTs}ms" +
          latestQueryId.map(q => s", [QUERY] $q").getOrElse("")
      } else ""

      logBuilder.log(
        new StringBuilder(12)
          .append(
            "{%s} [IN] %.1f/s (%s)".format(
              qualifiedTableName,
              currIngestRate,
              numIngestedRecords
            )
          )
          .append(
            ", [OUT] %.1f/s (%s|%s)"
              .format(currFlushRate, numFlushedRecords, numRejectedRecords)
          )
          .append(
            ", [PENDING] "
          ).append(currPendingBatch)
          .append(flushElapsedLog)
          .toString
      )
    }
  }

  /**
   * Query id appended after an ongoing flush's elapsed time; None leaves out the [QUERY] part.
   */
  protected def latestQueryId: Option[String]
}
