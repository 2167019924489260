/*
 * Base for transport executables whose source and sink element types match, so the transform step
 * returns the source stream unchanged.
 */
package com.bytedance.bytehouse.flink.streaming

import com.bytedance.bytehouse.flink.streaming.DataStreamTransportAppExecutable.Arguments
import org.apache.flink.streaming.api.datastream.DataStreamSource

abstract class SimpleDataStreamTransportAppExecutable[A <: Arguments, T]
    extends DataStreamTransportAppExecutable[A, T, T] {

  override protected def transform(sourceStream: DataStreamSource[T], args: A) = sourceStream

}
