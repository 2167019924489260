package com.bytedance.bytehouse.flink.connector.clickhouse.source.enumerator

import scala.collection.JavaConverters._

import com.bytedance.bytehouse.flink.api.connector.source.enumerator.AbstractBatchSplitEnumeratorState
import com.bytedance.bytehouse.flink.connector.clickhouse.source.split.{ClickHouseSourceSplit, ClickHouseSourceSplitSerializer}
import org.apache.flink.core.io.SimpleVersionedSerializer
import org.apache.flink.core.memory.{DataInputDeserializer, DataOutputSerializer}

/**
 * Splits the rows [initOffset, endOffset) of the scan query into splits of at most maxSplitSize
 * rows.
 */
final class ClickHouseSplitEnumeratorState(initOffset: Long, val endOffset: Long, val maxSplitSize: Long)
    extends AbstractBatchSplitEnumeratorState[ClickHouseSourceSplit](endOffset - initOffset, maxSplitSize, initOffset) {

  /** Where the next new split starts. */
  private var nextOffset: Long = initOffset

  override protected def createSplit(offset: Long, length: Long): ClickHouseSourceSplit = {
    nextOffset = offset + length
    ClickHouseSourceSplit(offset, length)
  }
}

object ClickHouseSplitEnumeratorState {

  /**
   * Writes what is left to hand out: the unassigned range, the max split size and the splits
   * waiting for reassignment.
   */
  object Serializer extends SimpleVersionedSerializer[ClickHouseSplitEnumeratorState] {

    override def getVersion: Int = 1

    override def serialize(state: ClickHouseSplitEnumeratorState): Array[Byte] = {
      val out = new DataOutputSerializer(64)
      out.writeLong(state.nextOffset)
      out.writeLong(state.endOffset)
      out.writeLong(state.maxSplitSize)
      out.writeInt(state.splitsToReassign.size)
      state.splitsToReassign.foreach(ClickHouseSourceSplitSerializer.write(_, out))
      out.getCopyOfBuffer
    }

    override def deserialize(version: Int, serialized: Array[Byte]): ClickHouseSplitEnumeratorState = {
      val in = new DataInputDeserializer(serialized)
      val state = new ClickHouseSplitEnumeratorState(in.readLong(), in.readLong(), in.readLong())
      state.addSplitBack(Seq.fill(in.readInt())(ClickHouseSourceSplitSerializer.read(in)).asJava)
      state
    }
  }
}
