/*
 * Stores a Boolean in AtomicIntBase as 1 for true and 0 for false.
 */
package com.bytedance.bytehouse.commons.atomic

final class AtomicBoolean(initValue: Boolean)
  extends AtomicIntBase[Boolean](initValue) {

  override protected def toInt(x: Boolean): Int = if (x) 1 else 0

  /**
   * Any int other than 1 reads back as false.
   */
  override protected def fromInt(n: Int): Boolean = if (n == 1) true else false
}
