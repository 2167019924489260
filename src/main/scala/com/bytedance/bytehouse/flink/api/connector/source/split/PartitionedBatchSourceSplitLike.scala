/*
 * Adds an optional partition to a batch split's id and printed fields.
 */
package com.bytedance.bytehouse.flink.api.connector.source.split

trait PartitionedBatchSourceSplitLike[P <: java.io.Serializable]
    extends BatchSourceSplitLike {
  val partitionId: Option[P]

  override def splitId(): String =
    // With partition p3 and range [0,10) the id is "p3:[0,10)"; with no partition the id is
    // unchanged.
    partitionId.map(_ + ":").getOrElse("") + super.splitId()

  override protected def stringProps: Seq[String] = {
    s"partition: ${partitionId.getOrElse("<none>")}" +: super.stringProps
  }
}
