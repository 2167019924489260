/*
 * Hands out record ranges one partition at a time. The current partition is cut into pieces of at
 * most maxSplitSize. When it runs out, the next partition is taken from a queue and its offsets
 * are loaded through getPartitionInfo. Subclasses supply the partition metadata and build splits
 * tagged with the partition id.
 */
package com.bytedance.bytehouse.flink.api.connector.source.enumerator

import java.io.Serializable

import scala.annotation.tailrec
import scala.collection.mutable

import com.bytedance.bytehouse.commons.ChainingOps
import com.bytedance.bytehouse.commons.atomic.Atomic
import com.bytedance.bytehouse.flink.api.connector.source.PartitionInfo
import com.bytedance.bytehouse.flink.api.connector.source.split.PartitionedBatchSourceSplitLike

abstract class AbstractPartitionedBatchSplitEnumeratorState[P <: Serializable, S <: PartitionedBatchSourceSplitLike[P]](
    allPartitions: Seq[P],
    private val maxSplitSize: Long
) extends SplitEnumeratorStateLike[S] {

  import ChainingOps._

  /**
   * With no partitions this asks for the info of None, so getPartitionInfo must accept an empty
   * Option.
   */
  private val currentPartition = Atomic(getPartitionInfo(allPartitions.headOption))
  // the head partition is the current one, the rest wait in the queue
  private val remainingPartitions = mutable.Queue.empty[P].tap { queue =>
    if (allPartitions.nonEmpty) queue ++= allPartitions.tail
  }

  private val currentStartOffset = Atomic(currentPartition().initOffset)
  protected def getPartitionInfo(partitionId: Option[P]): PartitionInfo[P]

  protected def createSplit(partitionId: P, offset: Long, length: Long): S

  @tailrec
  final override protected def nextNewSplit(): Option[S] = {
    val startOffset = currentStartOffset()
    // Example: partition A covers [0,150), partition B is empty, and maxSplitSize is 100. A gives
    // (0,100) and (100,50), and then B is loaded. B's size is 0 and the queue is empty, so the
    // call ends in None.
    val splitSize = math.min(currentPartition().endOffset - startOffset, maxSplitSize)

    if (splitSize > 0) {
      val split = createSplit(currentPartition().id, startOffset, splitSize)
      currentStartOffset += splitSize
      Some(split)
    } else if (remainingPartitions.nonEmpty) {
      // current partition is exhausted, move on to the next one
      currentPartition := getPartitionInfo(Some(remainingPartitions.dequeue()))
      // This must follow the partition swap so that the start offset comes from the new partition.
      currentStartOffset := currentPartition().initOffset
      // The recursion skips partitions with no records until it finds a split or the queue is
      // empty.
      nextNewSplit()
    } else None
  }

  override protected def stringProps: Seq[String] = Seq(
    s"current partition: ${currentPartition().id}",
    s"total records of current partition: ${currentPartition().totalRecords}",
    s"max split size: $maxSplitSize",
    s"current start: $currentStartOffset"
  ) ++ super.stringProps
}
