/*
 * Builds writer and batch identifiers as strings of the form
 * jobId-shardId#checkpointId-batchCount, and parses the checkpoint id back out.
 */
package com.bytedance.bytehouse.flink.table

import org.apache.flink.table.data.RowData

import scala.util.Try

object BatchMeta {
  final private val SepLvl1 = "#"
  final private val SepLvl2 = "-"

  final case class WriterId(jobId: String, shardId: Int) {
    override val toString: String = s"$jobId$SepLvl2$shardId"
  }

  final case class BatchId(writerId: WriterId, checkpointId: Long, batchCount: Int) {
    override val toString: String = s"$writerId$SepLvl1$checkpointId$SepLvl2$batchCount"
  }

  object BatchId {
    /**
     * Takes the text between the first '#' and the last '-'. For example, "job-3#42-7" yields 42.
     * A missing separator or a non-numeric slice gives a Failure.
     */
    def extractCheckpointIdFrom(str: String): Try[Long] = Try {
      val start = str.indexOf(SepLvl1)
      val end = str.lastIndexOf(SepLvl2)
      require(start >= 0 && end > start)

      str.slice(start + 1, end).toLong
    }
  }

  final case class BatchInfo(batchSize: Int, checkCode: Int)

  object BatchInfo {
    def of[T <: RowData](batch: Batch[T]): BatchInfo = BatchInfo(batch.size, batch.hashCode())
  }
}
