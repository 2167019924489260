/*
 * Mixin for Flink rich functions that creates ByteHouseExecutionOffsetMetrics on the function's
 * metric group on the first getMetric call and caches it. The runtime context must already be set;
 * if any step fails, the error is logged and nothing is cached.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import scala.util.{Failure, Success, Try}

import org.apache.flink.api.common.functions.AbstractRichFunction
import org.apache.logging.log4j.LogManager

import com.bytedance.bytehouse.commons.ChainingOps
import com.bytedance.bytehouse.commons.ByteHouseType
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.ByteHouseExecutionOffsetMetrics

trait ExecutionOffsetMetricsRecorder {
  this : AbstractRichFunction =>

  import ChainingOps._

  ////

  @transient private lazy val log = LogManager.getLogger(this.getClass)

  ////

  private var offsetMetric : Option[ByteHouseExecutionOffsetMetrics] = Option.empty

  implicit protected val bhType : ByteHouseType

  /**
   * Registration runs once per successful creation, because later calls return the cached metric.
   */
  def getMetric : ByteHouseExecutionOffsetMetrics = {
    offsetMetric.getOrElse {
      instantiateOffsetMetric()
      // If creation failed, get throws NoSuchElementException; the next call tries again.
      offsetMetric.get
    }
  }

  private def instantiateOffsetMetric() : Unit = {
    // Try catches an exception from any step, including getRuntimeContext, register or the metric
    // constructor.
    Try { getRuntimeContext }
      .map { _.getMetricGroup }
      .map { new ByteHouseExecutionOffsetMetrics(_) }
      .map { _.tap { _.register() }} match {
        case Success(metric) =>
          offsetMetric = Some(metric)
        case Failure(ex) =>
          log.error(s"Unable to initialize ClickHouseOffsetMetrics", ex)
      }
  }

  ////

}
