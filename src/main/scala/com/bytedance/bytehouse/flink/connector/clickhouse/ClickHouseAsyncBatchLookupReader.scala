/*
 * Groups asynchronous single-key lookups into batches, runs each batch as one query on a pooled
 * handler, and completes each caller's future from the batch result. Each call adds its key and a
 * promise to a shared buffer. The buffer is swapped out for a fresh one when it reaches
 * maxBatchSize, on every interval tick, or on close. Each batch runs in a Future that blocks until
 * a handler is free. Before querying, it waits for any in-progress batch that is too many batch
 * IDs behind. Answer rows are matched back to keys by field hash code.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.IntervalTriggerLike
import com.bytedance.bytehouse.commons.IntervalTriggerLike.IntervalTriggerException
import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.commons.RetryUtils
import com.bytedance.bytehouse.commons.RetryUtils.{DelayLike, FiniteAttempt}
import com.bytedance.bytehouse.commons.atomic.Atomic
import com.bytedance.bytehouse.commons.concurrent.BlockingStack
import com.bytedance.bytehouse.commons.TimeUtils
import com.bytedance.bytehouse.concurrent.StragglerTracker
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseAsyncBatchLookupReader._
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseLookupMetrics
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchLookupOperationHandler
import com.bytedance.bytehouse.flink.table.{Batch, BatchBuffer}
import com.bytedance.bytehouse.flink.table.data.RowDataUtils
import java.util
import java.util.concurrent.TimeUnit
import org.apache.flink.table.data.{GenericRowData, RowData}
import org.apache.flink.table.data.conversion.RowRowConverter
import org.apache.logging.log4j.LogManager
import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.concurrent.duration.{Duration, _}
import scala.util.control.NonFatal
import com.codahale.metrics.{MetricRegistry, SlidingTimeWindowArrayReservoir, Timer}

/**
 * The implicit ec runs the batch futures, and retryDelay with retryAttempts drive the retry of
 * each query. The optional metrics receives the latency of every attempt.
 */
final class ClickHouseAsyncBatchLookupReader(
  keyRowRowConverter: RowRowConverter,
  maxBatchSize: Int,
  maxBatchInterval: Duration,
  batchStragglerTimeout: Duration,
  newBatchLookupHandlers: () => Seq[JdbcBatchLookupOperationHandler]
)(implicit
  ec: ExecutionContext,
  metrics: Option[AbstractClickHouseLookupMetrics],
  retryDelay: DelayLike,
  retryAttempts: FiniteAttempt
) extends ClickHouseAsyncLookupReaderLike with IntervalTriggerLike {
  @transient private lazy val log = LogManager.getLogger(getClass)

  /**
   * Swapped wholesale through compareAndSet by triggerBatchLookup. The buffer that is swapped out
   * becomes that batch's contents.
   */
  private val buffer = Atomic(new BatchBuffer[KeyedPromise])

  /**
   * The returned future is completed only by processBatchLookupResults or by the failure paths in
   * triggerBatchLookup. The size check below can race with other callers, so triggerBatchLookup
   * checks the size again.
   */
  override def asyncLookup(keyRow: RowData): Future[util.Collection[RowData]] = {
    val resolvedKeyRow = resolveKeyRow(keyRow)
    // The converted row may not carry the caller's row kind. That kind is later copied onto every
    // answer row for this key.
    resolvedKeyRow.setRowKind(keyRow.getRowKind)
    val keyedPromise = KeyedPromise(resolvedKeyRow, Promise[util.Collection[RowData]]())
    buffer.foreach(_ append keyedPromise) // NOTE: Could be blocked due to contention
    // For example, with maxBatchSize 100, the call that appends the 100th key starts a non-forced
    // flush.
    if (buffer().size >= maxBatchSize)
      triggerBatchLookup(false)
    keyedPromise.promise.future
  }

  /**
   * A GenericRowData is returned as the same instance, so setting its row kind touches the
   * caller's row. Any other implementation is rebuilt through an external-then-internal
   * conversion.
   */
  private def resolveKeyRow(keyRow: RowData): GenericRowData = {
    keyRow match {
      case genericRow: GenericRowData => genericRow
      // Other row implementations are converted into a GenericRowData
      case _ => keyRowRowConverter.toInternal(keyRowRowConverter.toExternal(keyRow)).asInstanceOf[GenericRowData]
    }
  }

  // Initialize lookup handlers lazily
  @transient private lazy val batchLookupHandlers = {
    // The number of handlers sets the stack capacity, and so the number of batches that can query
    // at once.
    val handlers = newBatchLookupHandlers()
    log.debug(s"Created ${handlers.size} JDBC batch lookup operation handlers")
    new BlockingStack[JdbcBatchLookupOperationHandler](handlers.size).tap { stack =>
      handlers.foreach(stack.push)
      // Scheduling here means the interval flushes start on first access to the handlers.
      scheduleIntervalTrigger()
    }
  }

  def getConcurrencyControlType: String = batchLookupHandlers.getClass.getSimpleName

  /**
   * For example, 4 handlers give a lag limit of 8 batch IDs. As a strict val, it forces the
   * handlers to be created, and the trigger scheduled, when the reader is built.
   */
  @transient val maxBatchLag = batchLookupHandlers.maxSize * LagScaleFactor

  private val stragglerTracker = new StragglerTracker[Long, Batch[KeyedPromise]]
  /**
   * Batch IDs start at 1 and rise in launch order, which waitForStraggler relies on.
   */
  private val countBatch = Atomic(0L)
  /** Batches launched and not yet done, including those still waiting for a handler */
  private val countLaunchedBatches = Atomic(0L)

  @transient private val batchStragglerTimeoutMillis = batchStragglerTimeout.toMillis

  @annotation.tailrec
  private def triggerBatchLookup(isForced: Boolean): Unit = {
    // NOTE: Current buffer might be empty due to race condition
    val currentBuf = buffer()
    // A forced trigger (from the interval or close) flushes any non-empty buffer. A non-forced one
    // needs a full buffer.
    if (!currentBuf.nonEmpty || (!isForced && currentBuf.size < maxBatchSize)) {
      return // Ignore this time's trigger due to empty or size-budget not exceeded
    }
    // Try to swap buffer
    if (!buffer.compareAndSet(currentBuf, new BatchBuffer[KeyedPromise])) {
      triggerBatchLookup(isForced) // Should retry when swap failed due to race condition
    } else {
      log.debug(s"In-progress lookup batch IDs: ${stragglerTracker.getInProgressIds}")
      val batch = currentBuf.toBatch
      // The ID is taken after the swap, so each swapped-out buffer gets exactly one ID.
      val batchId = countBatch.incrementAndGet
      // Counted before the Future starts, so close also waits for batches still blocked on pop. It
      // is undone exactly once, inside the Future or in the outer catch.
      countLaunchedBatches.increment()
      try {
        // Run the lookup request asynchronously
        Future {
          try {
            // Blocking until one handler is available
            val handler = batchLookupHandlers.pop()
            try {
              // The wait happens while this batch holds a handler. The batch registers only
              // afterwards, so it can never count as its own straggler.
              waitForStraggler(batchId, handler)
              stragglerTracker.registerTask(batchId, batch)
              try {
                // If retries are exhausted, this throws, and the catch below fails every promise
                // in the batch. tryFailure leaves already completed promises untouched.
                processBatchLookupResults(batch, executeBatchLookup(batchId, batch, handler))
              } finally {
                // Done even on failure, so later batches stop waiting on this ID.
                stragglerTracker.markFinished(batchId)
              }
            } finally {
              batchLookupHandlers.push(handler)
            }
          } catch {
            case NonFatal(ex) =>
              log.error(s"Async execution failed for batch $batchId", ex)
              batch.foreach(_.promise.tryFailure(ex))
          } finally countLaunchedBatches.decrement()
        }
        markTriggerTimestamp()
        // Runs on the triggering thread, and at most logs once per metrics interval.
        logQueryLatency()
      } catch {
        // Reached only if creating the Future throws. The count is then undone here, because the
        // Future's finally will never run.
        case NonFatal(ex) =>
          log.error(s"Failed to trigger batch lookup. Failing all keys in batch $batchId", ex)
          countLaunchedBatches.decrement()
          batch.foreach(_.promise.tryFailure(ex))
      }
    }
  }

  /**
   * The straggler blocks a batch only when it is at least maxBatchLag IDs older. With a lag of 8,
   * batch 20 waits on batch 12 but not on batch 13. The check polls every 500 ms. Elapsed time is
   * counted from the straggler's launch, and the timeout fails the waiting batch as a whole.
   */
  @annotation.tailrec
  private def waitForStraggler(
    refBatchId: Long,
    handler: JdbcBatchLookupOperationHandler
  ): Unit = {
    // Includes the straggler's SQL, rebuilt from its key rows, to help find the slow query.
    def stragglerInfo(straggler: StragglerTracker.TaskInfo[Long, Batch[KeyedPromise]], elapsedMillis: Long) = {
      s"Batch ID [${straggler.id}], Launched at [${straggler.createdAt}], Elapsed [$elapsedMillis ms]\n" +
        s"${handler.sqlConstructor.construct(straggler.context.records.map(_.keyRow))}\n"
    }
    stragglerTracker.getStraggler match {
      case Some(straggler) if refBatchId - straggler.id >= maxBatchLag.toLong =>
        val elapsedMillis = straggler.elapsedMillis
        if (elapsedMillis >= batchStragglerTimeoutMillis) {
          throw new RuntimeException(
            s"Timed out while waiting for batch lookup straggler: ${stragglerInfo(straggler, elapsedMillis)}"
          )
        }
        log.warn(
          s"Batch lookup straggler detected" +
            s" (remaining waiting: ${batchStragglerTimeoutMillis - elapsedMillis} ms): ${stragglerInfo(
                straggler,
                elapsedMillis
              )}"
        )
        TimeUtils.sleep(intervalProbeStraggler)
        waitForStraggler(refBatchId, handler)
      case _ => // No straggler to wait for. Just return
    }
  }

  @transient private lazy val readerMetrics = new MetricRegistry()
  /**
   * The snapshot covers only queries timed within the last 60 s.
   */
  @transient private lazy val queryExecTimer =
    readerMetrics.register(
      "lookup.async.batch-query-latency",
      new Timer(
        new SlidingTimeWindowArrayReservoir(
          logMetricsIntervalMs,
          TimeUnit.MILLISECONDS
        )
      )
    )
  @transient private lazy val lastLogTimeMillis = Atomic(System.currentTimeMillis())

  /**
   * Logs only if at least 60 s have passed since the stored time. With a stored time of 0, a call
   * at 30000 keeps 0, and a call at 61000 logs and stores 61000. Snapshot values are nanoseconds,
   * so they are divided by 1e6.
   */
  private def logQueryLatency(): Unit = {
    lastLogTimeMillis.transform { lastMs =>
      val currMs = System.currentTimeMillis
      if (currMs - lastMs < logMetricsIntervalMs) {
        lastMs
      } else {
        val timerSnapshot = queryExecTimer.getSnapshot
        log.info(
          s"Batch lookup latency: Queries [${timerSnapshot
              .getValues
              .length}], Avg [${(timerSnapshot.getMean / 1e6).toLong} ms], " +
            s"Min [${(timerSnapshot.getMin / 1e6).toLong} ms], Max [${(timerSnapshot.getMax / 1e6).toLong} ms], " +
            s"P75 [${(timerSnapshot.get75thPercentile() / 1e6).toLong} ms], P95 [${(timerSnapshot.get95thPercentile() / 1e6).toLong} ms], " +
            s"@Thread: ${Thread.currentThread().getName}"
        )
        currMs
      }
    }
  }

  /**
   * Every attempt is timed, failed ones too, so the timer and metrics include retries. The result
   * maps a key's field hash to its rows.
   */
  private def executeBatchLookup(
    batchId: Long,
    batch: Batch[KeyedPromise],
    handler: JdbcBatchLookupOperationHandler
  ): Map[Long, util.Collection[RowData]] = {
    val keyRows = batch.records.map(_.keyRow)
    RetryUtils
      .retry(retryDelay, retryAttempts, resetDelayOnSuccess = true) { () =>
        val timerCtx = queryExecTimer.time()
        try {
          handler.lookup(batchId, keyRows)
        } finally {
          // Timer.Context.stop() returns nanoseconds
          val elapsedMillis = TimeUnit.NANOSECONDS.toMillis(timerCtx.stop())
          metrics.foreach(_.reportLookupLatency(elapsedMillis))
        }
      }
      .getOrElseThrow { ex =>
        new RuntimeException(
          s"Failed to lookup values after ${retryAttempts.value} attempts." +
            s" SQL:\n${handler.sqlConstructor.construct(keyRows)}\n",
          ex
        )
      }
  }

  /**
   * A key with no entry for its hash is failed, with every returned row in the message. A false
   * from trySuccess or tryFailure means the promise was already completed, and that is only
   * logged.
   */
  private def processBatchLookupResults(
    batch: Batch[KeyedPromise],
    result: Map[Long, util.Collection[RowData]]
  ): Unit = {
    for {
      KeyedPromise(keyRow, promise) <- batch.records
    } {
      // This must use the same hash as the keys of the handler's result map, or every key will be
      // reported missing.
      val keyHashCode = RowDataUtils.getFieldsHashCode(keyRow)
      val (isEffective, isSuccess) = result.get(keyHashCode) match {
        case Some(rows) =>
          val rowKind = keyRow.getRowKind
          rows.forEach(_.setRowKind(rowKind))
          (promise.trySuccess(rows), true)

        case None =>
          (
            promise.tryFailure(
              new RuntimeException(
                s"Missing results of batch lookup for key '$keyRow'." +
                  s" Obtained result: [${result.values.flatMap(_.asScala).mkString(", ")}]"
              )
            ),
            false
          )
      }
      if (!isEffective) {
        log.warn(s"Repeated processing for batch lookup: Status [${if (isSuccess) "SUCCESS" else "FAILED"}], Key [$keyRow]")
      }
    }
  }

  @transient override protected lazy val triggerIntervalMillis = maxBatchInterval.toMillis
  /**
   * Each tick forces a flush and reschedules the next one. If rescheduling fails, a fresh schedule
   * is started in its place.
   */
  override protected def triggerExecution(): Unit = {
    try {
      rescheduleIntervalTriggerAfter {
        triggerBatchLookup(true)
      }
    } catch {
      case ex: IntervalTriggerException =>
        log.error("Failed to reschedule interval trigger, retrying ...", ex)
        scheduleIntervalTrigger()
    }
  }

  /**
   * The trigger stops first, so no interval flush runs alongside the final flush. Once all batches
   * are done, every handler must be back in the stack.
   */
  override def close(): Unit = {
    shutdownIntervalTrigger()
    triggerBatchLookup(true) // Manually trigger to avoid missing out the last couple of records
    waitUntilAllBatchesFinished()
    if (!batchLookupHandlers.isFull) {
      throw new IllegalStateException(
        s"Some handlers of batch lookup are still in use," +
          s" which is unexpected: Returned [${batchLookupHandlers.size}]," +
          s" All [${batchLookupHandlers.maxSize}]"
      )
    }
    log.info("Successfully closed ClickHouse async batch lookup reader")
  }

  /**
   * Polls each second with no upper bound, until no batch is registered or still counted as
   * launched.
   */
  @annotation.tailrec
  private def waitUntilAllBatchesFinished(): Unit = {
    val inProgressIds = stragglerTracker.getInProgressIds
    // A launched batch registers only once it holds a handler, so the launched count is waited on too
    if (!inProgressIds.isEmpty || countLaunchedBatches() > 0) {
      log.info(s"Waiting for in-progress batch lookups to finish: $inProgressIds")
      Thread.sleep(1000L)
      waitUntilAllBatchesFinished()
    }
  }
}

object ClickHouseAsyncBatchLookupReader {
  private val logMetricsIntervalMs = 60000L
  private final val LagScaleFactor = 2
  /**
   * This equals 500 milliseconds, the polling interval of waitForStraggler.
   */
  val intervalProbeStraggler = 1.second / 2
  /**
   * Pairs a resolved key row with the promise that its caller's future reads from.
   */
  private final case class KeyedPromise(keyRow: GenericRowData, promise: Promise[util.Collection[RowData]])
}
