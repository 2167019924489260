/*
 * Runs a key-row lookup through a replaceable JDBC lookup handler, retrying failed attempts and
 * reporting latency to optional metrics. The handler is built lazily by the factory and kept in an
 * Atomic so refreshLookupHandler can replace it. The retried closure calls lookupHandler() on
 * every attempt.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.commons.Implicits.TryOps
import com.bytedance.bytehouse.commons.RetryUtils
import com.bytedance.bytehouse.commons.RetryUtils.{DelayLike, FiniteAttempt}
import com.bytedance.bytehouse.commons.atomic.Atomic
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseLookupMetrics
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcRowDataLookupOperationHandler
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.LogManager
import com.google.common.base.Stopwatch

final class ClickHouseLookupReader(newLookupHandler: () => JdbcRowDataLookupOperationHandler)
                                  (implicit metrics: Option[AbstractClickHouseLookupMetrics])
  extends AutoCloseable {

  @transient private lazy val log = LogManager.getLogger(getClass)
  /**
   * A single stopwatch is shared by all lookups, so each attempt must reset it before timing.
   */
  @transient private lazy val stopWatch = Stopwatch.createStarted()

  @transient private lazy val lookupHandler = Atomic(newLookupHandler())

  /**
   * The factory is called here as well, so calling this before any lookup builds one handler and
   * then replaces it at once.
   */
  def refreshLookupHandler(): Unit = {
    lookupHandler.set(newLookupHandler())
  }

  def lookup(keyRow: RowData)
            (implicit retryDelay: DelayLike, retryAttempts: FiniteAttempt): java.util.Collection[RowData] = {
    RetryUtils.retry(retryDelay, retryAttempts, resetDelayOnSuccess = true) { () =>
      stopWatch.reset().start()
      val result = lookupHandler().lookup(keyRow)
      // Latency is only reported for attempts that return, because a throwing lookup skips this
      // line.
      metrics.foreach(_.reportLookupLatency(stopWatch.elapsed().toMillis))
      result
    } getOrElseThrow { e =>
      new RuntimeException(s"Failed to lookup values with given key row '$keyRow' after ${retryAttempts.value} attempts", e)
    }
  }

  /**
   * Only logs; nothing else is released.
   */
  override def close(): Unit = {
    log.debug("Closing ClickHouse lookup reader ...")
  }
}
