package com.bytedance.bytehouse.commons

import scala.util.Try

/**
 *
 * @tparam A Type of data retrieved from data source.
 */
trait StreamDataSourceAgentLike[+A] {

  /**
   * Creates a data stream of a specified capacity.
   *
   * @param streamName A name to identify the data stream.
   * @param shardCount A number of shards for the data stream.
   */
  def createStream(streamName: String, shardCount: Int): Unit

  /**
   * Deletes the specified data stream.
   *
   * @param streamName A name to identify the data stream.
   */
  def deleteStream(streamName: String): Unit

  /**
   * Puts a sequence of records into the specified stream.
   * Each record is of binary form.
   *
   * @param streamName   A name to identify the stream.
   * @param partitionKey Determines which shard in the stream the data record is assigned to.
   * @param dataBytesSeq Sequence of records.
   */
  def produce(streamName: String, partitionKey: String, dataBytesSeq: Seq[Array[Byte]]): Unit

  /**
   * Gets a sequence of data records from a data source.
   *
   * @param streamName  A name to identify the stream.
   * @param startSeqNum The sequence number from which to start retrieving records.
   * @param limit       The maximum number of records to return.
   * @return A sequence of records, or a failure.
   */
  def retrieve(streamName: String, startSeqNum: String, limit: Int): Try[Seq[A]]
}
