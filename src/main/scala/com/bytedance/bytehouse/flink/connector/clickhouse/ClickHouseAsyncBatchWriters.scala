/*
 * Per-shard writers that keep callers apart from the database. Callers append rows to a locked
 * buffer, which becomes a batch when it reaches the batch size or when the flush timer fires. Each
 * batch goes onto a bounded queue read by one daemon consumer thread, which flushes it with
 * retries. A concurrent pending set holds every batch handed over and not yet flushed, so a
 * checkpoint can save it along with the buffer. Draining sends a signal behind the batches and
 * waits on a semaphore that the consumer releases.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.util.concurrent.{ConcurrentLinkedQueue, Semaphore, TimeUnit}

import com.bytedance.bytehouse.commons.{ExponentialBackoff, IntervalTriggerLike, ProducerConsumer, RetryUtils}
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.RetryUtils.{AttemptQuota, BackoffDelay}
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseCheckpointing.{DefaultAsyncWriterCheckpointing, State}
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseShardMetrics
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchFlushOperationHandler
import com.bytedance.bytehouse.flink.table.{BatchBuffer, RichBatch}
import com.bytedance.bytehouse.flink.table.RowKindUtils.{RowKindOps, SinkMode}
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.LogManager

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.util.Try

object ClickHouseAsyncBatchWriters {

  /**
   * Signal code sent down the queue behind the batches; the consumer releases the drain semaphore
   * when it reaches it.
   */
  private final val SignalDrained = 1

  /**
   * Rows are buffered until flushBatchSize is reached or flushInterval has passed since the last
   * flush, then handed as a batch to one background consumer (at most flushQueueCapacity batches
   * wait). A failed flush is retried up to flushMaxRetries times with exponential backoff; the
   * attempt numbered flushAttemptCountTriggerValidation first drops (or throws on) invalid rows.
   * Rows of a kind the sink mode does not take are skipped.
   */
  abstract class AbstractAsyncBatchWriter[A <: RowData](partitioner: Option[ClickHousePartitioner[A]],
                                                        isValid: RowData => Boolean,
                                                        flushAttemptCountTriggerValidation: Int,
                                                        config: ClickHouseBatchWriter.Config,
                                                        metrics: Option[AbstractClickHouseShardMetrics])
    extends ClickHouseBatchWriter[A, State[A]] with DefaultAsyncWriterCheckpointing[A, State[A]] with IntervalTriggerLike {

    @transient private lazy val log = LogManager.getLogger(getClass)

    /**
     * In scope so that isSupported in collect judges row kinds against this writer's sinkMode.
     */
    private implicit def implicitSinkMode: SinkMode = sinkMode

    private val buffer = new BatchBuffer[A]
    /** Guards the buffer; not this writer, whose lazy members lock it while the consumer runs */
    private val bufferLock = new Object
    /** Batches handed to the consumer and not yet flushed */
    private val pending = new ConcurrentLinkedQueue[RichBatch[A]]()
    private val queue = new ProducerConsumer.Queue[RichBatch[A]](config.flushQueueCapacity)
    /**
     * Starts with no permits; each drain signal adds one and each waitForBufferDrained takes one,
     * so one wait matches one signal.
     */
    private val drained = new Semaphore(0)

    private val consumer = new ProducerConsumer.Consumer[RichBatch[A]](queue) {
      override protected def consume(batch: RichBatch[A]): Unit = batch.consumedBy {
        flushWithRetries(batch)
        // Removed only after the flush returns; if it throws, the batch stays pending and any
        // later checkpoint still saves it.
        pending.remove(batch)
        metrics.foreach(_.decPendingBatches(1))
      }

      override protected def consumeSignal: PartialFunction[Int, Unit] = {
        case SignalDrained => drained.release()
      }

      // Unblocks producers waiting for room; they then find the consumer dead.
      override protected def drainQueueWhenConsumerDies(): Unit = queue.clear()
    }

    /**
     * Lazy, so the consumer thread and the flush timer start on the first collect or collectBatch,
     * which touch it just to force that start.
     */
    private lazy val consumerThread = new Thread(consumer, s"ClickHouseAsyncBatchWriter-${config.table}").tap { t =>
      t.setDaemon(true)
      t.start()
      scheduleIntervalTrigger()
    }

    override protected def triggerIntervalMillis: Long = config.flushInterval.toMillis

    override protected def triggerExecution(): Unit = rescheduleIntervalTriggerAfter(flush())

    override def collect(record: A): Unit = {
      consumerThread
      if (record.getRowKind.isSupported) bufferLock.synchronized {
        if (config.logRecordsIn) log.info(s"IN: $record")
        buffer.append(record)
        metrics.foreach(_.incIngestedRecords(1))
        // The size check runs inside the lock: with flushBatchSize 1000, the thousandth row cuts
        // the batch before another thread can append.
        if (buffer.size >= config.flushBatchSize) flush()
      } else {
        log.debug(s"Skipped a row of kind ${record.getRowKind} in sink mode $sinkMode")
      }
    }

    override def collectBatch(richBatch: RichBatch[A]): Unit = {
      consumerThread
      enqueue(richBatch)
    }

    override def flush(): Unit = bufferLock.synchronized {
      // Marked even when the buffer is empty, so a size-triggered flush also restarts the interval
      // the timer measures.
      markTriggerTimestamp()
      if (buffer.nonEmpty) {
        val batch = new RichBatch(buffer.toBatch, config)
        buffer.clear()
        // Runs while bufferLock is held, so a full queue blocks this thread and every other
        // collect until the consumer frees room.
        enqueue(batch)
      }
    }

    private def enqueue(batch: RichBatch[A]): Unit = {
      throwIfConsumerDead()
      // Added before the queue sees it, so the batch sits in pending from before the consumer can
      // take it until after its flush, and no checkpoint misses it.
      pending.add(batch)
      metrics.foreach(_.incPendingBatches(1))
      queue.produce(batch)
    }

    override def throwIfConsumerDead(): Unit = consumer.lastException.foreach { ex =>
      throw new RuntimeException(s"Batch writer of table ${config.database}.${config.table} has stopped", ex)
    }

    override def signalDrainBuffer(): Unit = {
      // Flushes first, so the buffered rows are queued ahead of the signal and count as drained.
      flush()
      queue.signal(SignalDrained)
    }

    override def waitForBufferDrained(): Unit =
      // Polls every 100 ms, so a consumer that dies while draining surfaces as an exception rather
      // than as an endless wait.
      while (!drained.tryAcquire(100, TimeUnit.MILLISECONDS)) throwIfConsumerDead()

    /**
     * The buffered rows stay buffered; they go into the state as one more batch.
     */
    override def checkpoint(chkId: Long, state: State[A]): Unit = bufferLock.synchronized {
      // Under bufferLock, so no flush moves rows from the buffer into pending during the copy;
      // pending covers queued batches and the one being flushed.
      pending.asScala.foreach(addCheckpointState(_, state))
      if (buffer.nonEmpty) addCheckpointState(new RichBatch(buffer.toBatch, config), state)
    }

    override def notifyCheckpointComplete(chkId: Long): Unit = {}

    override def notifyCheckpointAborted(chkId: Long): Unit = {}

    private def flushWithRetries(batch: RichBatch[A]): Unit = {
      var current = batch
      var attempt = 0
      metrics.foreach(_.startFlushing())
      // Allows flushMaxRetries + 1 attempts, with delays growing from 1 second up to
      // maxRetryBackoff. With flushMaxRetries 3 there are four attempts: flushRows gets true on
      // attempts 1 to 3 and false on the fourth. The final failure is rethrown into the consumer.
      RetryUtils.retryWith(BackoffDelay(ExponentialBackoff(1.second, config.maxRetryBackoff)),
        AttemptQuota(config.flushMaxRetries + 1), resetDelayOnSuccess = false) { () =>
        attempt += 1
        // Outside the Try: a validation that throws ends the retries.
        if (attempt == flushAttemptCountTriggerValidation) current = validated(current)
        // The Try covers every partition of the batch, so a retry flushes all of them again,
        // including those already written.
        Try(partitioned(current).foreach(flushRows(_, attempt <= config.flushMaxRetries)))
      }.get
      metrics.foreach { m =>
        m.finishFlushing()
        // Counted only after success and after any validation, so rejected rows are not counted as
        // flushed.
        m.incFlushedRecords(current.size)
      }
    }

    private def validated(batch: RichBatch[A]): RichBatch[A] = batch.richFilter(isValid).tap { valid =>
      // For example, 100 rows of which 3 fail isValid give 3 rejected records and a 97-row batch.
      metrics.foreach(_.incRejectedRecords(batch.size - valid.size))
    }

    private def partitioned(batch: RichBatch[A]): Iterable[RichBatch[A]] = partitioner match {
      // The partitioner splits the records, mergePartitions groups the parts under
      // maxPartitionsPerBatch, and each group becomes a copy of the batch with those records.
      case Some(p) => p.mergePartitions(p.partition(batch.records).values, config.maxPartitionsPerBatch).map(batch.copyWith(_))
      case None => Seq(batch)
    }

    /** Batches still queued are dropped: what a checkpoint has not drained is in its state. */
    override def close(): Unit = {
      // The timer stops first, so no timed flush enqueues during shutdown. The queue is cleared
      // before the termination signal, so the consumer reaches the signal without flushing
      // leftovers; then the thread is joined.
      shutdownIntervalTrigger()
      queue.clear()
      queue.signalTermination()
      if (consumerThread.isAlive) consumerThread.join()
      super.close()
    }
  }

  final class Insert[A <: RowData](newHandler: () => JdbcBatchFlushOperationHandler[A],
                                   partitioner: Option[ClickHousePartitioner[A]],
                                   isValid: RowData => Boolean,
                                   flushAttemptCountTriggerValidation: Int,
                                   config: ClickHouseBatchWriter.Config,
                                   metrics: Option[AbstractClickHouseShardMetrics])
    extends AbstractAsyncBatchWriter[A](partitioner, isValid, flushAttemptCountTriggerValidation, config, metrics)
      with ClickHouseBatchInsertWriterLike[A, State[A]] {
    override def newBatchInsertHandler(): () => JdbcBatchFlushOperationHandler[A] = newHandler
  }

  final class UnifiedUpsert[A <: RowData](newHandler: () => JdbcBatchFlushOperationHandler[A],
                                          partitioner: Option[ClickHousePartitioner[A]],
                                          isValid: RowData => Boolean,
                                          flushAttemptCountTriggerValidation: Int,
                                          config: ClickHouseBatchWriter.Config,
                                          metrics: Option[AbstractClickHouseShardMetrics],
                                          override val sinkMode: SinkMode)
    extends AbstractAsyncBatchWriter[A](partitioner, isValid, flushAttemptCountTriggerValidation, config, metrics)
      with ClickHouseBatchUnifiedUpsertWriterLike[A, State[A]] {
    /**
     * Like Insert, but the overriding sinkMode parameter is what implicitSinkMode reads when
     * filtering row kinds.
     */
    override def newBatchUpsertHandler(): () => JdbcBatchFlushOperationHandler[A] = newHandler
  }
}
