/*
 * Hands out consecutive record ranges from one span that starts at initOffset and holds
 * totalRecords records. Each split is capped at maxSplitSize, and the subclass turns each offset
 * and length into a split object.
 */
package com.bytedance.bytehouse.flink.api.connector.source.enumerator

import com.bytedance.bytehouse.commons.ChainingOps
import com.bytedance.bytehouse.commons.atomic.Atomic
import com.bytedance.bytehouse.flink.api.connector.source.split.BatchSourceSplitLike

abstract class AbstractBatchSplitEnumeratorState[S <: BatchSourceSplitLike](
    private val totalRecords: Long,
    private val maxSplitSize: Long,
    initOffset: Long
) extends SplitEnumeratorStateLike[S] {

  import ChainingOps._

  /**
   * This is the exclusive end of the span. For example, initOffset 100 and totalRecords 250 give
   * 350.
   */
  private val endOffset: Long = initOffset + totalRecords

  private val currentStartOffset = Atomic(initOffset)

  protected def createSplit(offset: Long, length: Long): S

  /**
   * With endOffset 350 and maxSplitSize 100, calls yield (100,100), (200,100), (300,50) and then
   * None once the size is 0. The offset advances only after a split has been created.
   */
  final override protected def nextNewSplit(): Option[S] = {
    val startOffset = currentStartOffset()
    Option(math.min(endOffset - startOffset, maxSplitSize))
      .filter(_ > 0)
      .map { splitSize =>
        createSplit(startOffset, splitSize)
          .tap(_ => currentStartOffset += splitSize)
      }
  }

  override protected def stringProps: Seq[String] =
    Seq(
      s"total records: $totalRecords",
      s"max split size: $maxSplitSize",
      s"current start: $currentStartOffset"
    ) ++ super.stringProps
}
