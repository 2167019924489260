/*
 * Copies a ByteBuffer's remaining bytes into a new array; reading them advances the buffer's
 * position.
 */
package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.commons.ChainingOps._
import java.nio.ByteBuffer

object ByteUtils {
  implicit class ByteBufferOps(val buffer: ByteBuffer) extends AnyVal {
    def toArray: Array[Byte] = new Array[Byte](buffer.remaining()).tap(buffer.get)
  }
}
