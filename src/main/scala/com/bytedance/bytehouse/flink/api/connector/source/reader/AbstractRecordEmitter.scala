/*
 * Base emitter: each element is converted and collected, then subclasses update the split state
 * through a hook.
 */
package com.bytedance.bytehouse.flink.api.connector.source.reader

import org.apache.flink.api.connector.source.SourceOutput
import org.apache.flink.connector.base.source.reader.RecordEmitter

abstract class AbstractRecordEmitter[E, T, C] extends RecordEmitter[E, T, C] {

  override final def emitRecord(element: E, output: SourceOutput[T], splitState: C): Unit = {
    output.collect(toOutput(element))
    // Called after collect, so if collect throws, the split state is not advanced.
    onRecordEmitted(element, splitState)
  }

  protected def toOutput(element: E): T

  protected def onRecordEmitted(element: E, splitState: C): Unit
}
