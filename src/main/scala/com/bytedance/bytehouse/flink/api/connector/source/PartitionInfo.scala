package com.bytedance.bytehouse.flink.api.connector.source

/**
 * Records [initOffset, endOffset) of one source partition.
 */
final case class PartitionInfo[P](id: P, initOffset: Long, totalRecords: Long) {
  val endOffset: Long = initOffset + totalRecords
}
