/*
 * A BatchBuffer collects records from any thread into a concurrent queue with a separate atomic
 * count, and toBatch snapshots it into a list-backed Batch. Batch is a read-only wrapper over its
 * records. RichBatch adds a label, an optional writer Config and a settable query id, and
 * batchInfo folds these into one log string.
 */
package com.bytedance.bytehouse.flink.table

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.atomic._
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseBatchWriter.Config

import scala.collection.JavaConverters._
import scala.collection.generic.Clearable

/* Collection of records handled as one batch */
sealed class Batch[+A](val records: Traversable[A]) {
  @inline final def foreach[U](f: A => U): Unit = records.foreach(f)

  @inline final def size: Int = records.size

  @inline final def isEmpty: Boolean = records.isEmpty

  @inline final def nonEmpty: Boolean = records.nonEmpty

  @inline final def headOption: Option[A] = records.headOption

  def filter(p: A => Boolean) = new Batch(records.filter(p))
}

/* Batch with additional info */
final class RichBatch[+A](records: Traversable[A], providedLabel: Option[String], val config: Option[Config])
  extends Batch[A](records) {
  def this(batch: Batch[A], label: String) = this(batch.records, Some(label), None)

  def this(batch: Batch[A], config: Config) = this(batch.records, None, Some(config))

  def this(batch: Batch[A], label: String, config: Config) = this(batch.records, Some(label), Some(config))

  def copyWith[A1 >: A](records: Traversable[A1]) = new RichBatch(records, Some(label), config)

  /**
   * Without a provided label, a dash-free random UUID is drawn once on first access, so repeated
   * reads and copyWith keep the same value.
   */
  lazy val label: String = providedLabel.getOrElse(UUID.randomUUID().toString.filter(_ != '-'))

  private lazy val queryId = Atomic("")

  def setQueryId(id: String): RichBatch[A] = this.tap(_ => queryId := id)

  def setQueryId(id: Option[String]): RichBatch[A] = setQueryId(id.getOrElse(""))

  def getQueryId: String = queryId()

  /**
   * When nothing is dropped, the same instance comes back with its label and query id intact.
   * Otherwise the new batch gets a fresh label and an empty query id but keeps the config.
   */
  def richFilter(p: A => Boolean): RichBatch[A] = {
    val processedRecords = this.records.filter(p)
    if (processedRecords.size == this.records.size) {
      this
    } else {
      new RichBatch[A](processedRecords, None, config)
    }
  }

  /**
   * The query part appears only when the id is non-empty.
   */
  def batchInfo: String = s"batch [$label]" +
    s", size [${super.size}]" +
    config.map(cf => s", db [${cf.database}], table [${cf.table}]").getOrElse("") +
    s", thread [${Thread.currentThread().getId}]" +
    Option(queryId()).filterNot(_.isEmpty).map(id => s", query [$id]").getOrElse("")
}

/* Thread-safe appendable buffer used to construct a batch */
final class BatchBuffer[A] extends Clearable {
  private val underlying = new ConcurrentLinkedQueue[A]()
  private val countItems = Atomic(0)

  def append(record: A): Unit = {
    underlying.add(record)
    // The count rises after the add, so a concurrent size call can briefly trail the queue
    // contents.
    countItems.increment()
  }

  @inline def size: Int = countItems()

  @inline def isEmpty: Boolean = underlying.isEmpty

  @inline def nonEmpty: Boolean = !underlying.isEmpty

  @inline def headOption: Option[A] = underlying.asScala.headOption

  /**
   * The current queue contents are copied into a List, so later appends or clear leave the
   * returned batch unchanged.
   */
  def toBatch: Batch[A] = new Batch[A](underlying.asScala.toList)

  override def clear(): Unit = {
    underlying.clear()
    countItems := 0
  }
}
