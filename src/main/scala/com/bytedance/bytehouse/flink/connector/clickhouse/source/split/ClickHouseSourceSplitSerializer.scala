/*
 * Encodes a split as its start offset followed by its size, both longs. It is used alone for
 * splits, and through write and read inside the enumerator state's checkpoint.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source.split

import org.apache.flink.core.io.SimpleVersionedSerializer
import org.apache.flink.core.memory.{DataInputDeserializer, DataInputView, DataOutputSerializer, DataOutputView}

/**
 * A split is its start offset and size, two longs.
 */
object ClickHouseSourceSplitSerializer extends SimpleVersionedSerializer[ClickHouseSourceSplit] {

  override def getVersion: Int = 1

  override def serialize(split: ClickHouseSourceSplit): Array[Byte] = {
    // 16 bytes hold the two 8-byte longs.
    val out = new DataOutputSerializer(16)
    write(split, out)
    out.getCopyOfBuffer
  }

  override def deserialize(version: Int, serialized: Array[Byte]): ClickHouseSourceSplit =
    read(new DataInputDeserializer(serialized))

  def write(split: ClickHouseSourceSplit, out: DataOutputView): Unit = {
    out.writeLong(split.startOffset)
    out.writeLong(split.splitSize)
  }

  /**
   * Arguments are evaluated left to right, so the first long read becomes the start offset,
   * matching write.
   */
  def read(in: DataInputView): ClickHouseSourceSplit = ClickHouseSourceSplit(in.readLong(), in.readLong())
}
