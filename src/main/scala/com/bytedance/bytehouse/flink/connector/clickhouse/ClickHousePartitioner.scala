/*
 * Groups rows by the value that a partition strategy picks from each row, and can merge those
 * groups into a bounded number of mini-batches. The strategy is built from the schema plus the
 * configured key and expression. Strategy and selector are transient lazy vals, so each
 * deserialized copy rebuilds them on first use. A strategy that fails to build shows up as
 * IllegalArgumentException on the first partition call, not in the constructor.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseBatchWriter.Config
import com.bytedance.bytehouse.flink.connector.clickhouse.selection.ClickHousePartitionStrategyBuilder
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType
import org.apache.logging.log4j.LogManager

final class ClickHousePartitioner[T <: RowData](fieldNames: Array[String], fieldTypes: Array[DataType], config: Config)
  extends Serializable {
  @transient private lazy val log = LogManager.getLogger(getClass)

  @transient private lazy val partitionStrategy = {
    new ClickHousePartitionStrategyBuilder()
      .withSchema(fieldNames, fieldTypes)
      .withPartitionByKey(config.partitionKey)
      .withPartitionByExpression(config.partitionExpression)
      .build()
  }
  /**
   * Eta-expands selectAndGet into the key function passed to groupBy.
   */
  @transient private lazy val selectPartition = partitionStrategy match {
    case Some(strategy) => strategy.selectAndGet _
    case None => throw new IllegalArgumentException("Failed to initialize partitioner")
  }

  log.info(s"Partitioner created: keys=${config.partitionKey}, expr=${config.partitionExpression}")

  /**
   * Map order is undefined, and an empty batch gives an empty map.
   */
  def partition(batch: Traversable[T]): Map[Any, Traversable[T]] = {
    batch.groupBy(selectPartition)
  }

  /**
   * Returns the same rows, reordered so that rows of one partition are adjacent.
   */
  def partitionAndMerge(batch: Traversable[T]): Traversable[T] = {
    partition(batch).values.flatten
  }

  def partitionAndConsolidate(batch: Traversable[T], maxNumMiniBatches: Int): Iterable[Iterable[T]] = {
    val allPartitions = partition(batch).values
    val numPartitions = allPartitions.size

    if (numPartitions <= maxNumMiniBatches) {
      allPartitions.map(_.toIterable)
    } else {
      // With 10 partitions and max 4: ceil(2.5) = 3, so the groups hold 3, 3, 3 and 1 partitions,
      // giving 4 mini-batches.
      val batchSize = math.ceil(numPartitions.toDouble / maxNumMiniBatches).toInt
      allPartitions
        .grouped(batchSize)
        .map(_.flatten)
        .toIterable
    }
  }

  /**
   * Caps partitions per batch rather than the batch count. With 10 partitions and max 4, the
   * batches hold 4, 4 and 2 partitions. grouped rejects a non-positive size once the count exceeds
   * it.
   */
  def mergePartitions(allPartitions: Iterable[Traversable[T]], maxPartitionsPerBatch: Int): Iterable[Iterable[T]] = {
    val numPartitions = allPartitions.size

    if (numPartitions <= maxPartitionsPerBatch) {
      allPartitions.map(_.toIterable)
    } else {
      allPartitions
        .grouped(maxPartitionsPerBatch)
        .map(_.flatten)
        .toIterable
    }
  }
}
