/*
 * An Int atom stored as itself, with identity conversions. Its increment, add, decrement and
 * subtract each run as one step under the atom's lock.
 */
package com.bytedance.bytehouse.commons.atomic

final class AtomicInt(initValue: Int)
  extends AtomicIntNumberBase[Int](initValue)
    with AtomicTransformationIncrement[Int]
    with AtomicTransformationAdd[Int]
    with AtomicTransformationDecrement[Int]
    with AtomicTransformationSubtract[Int] {

  override protected def toInt(x: Int): Int = x

  override protected def fromInt(n: Int): Int = n

  /**
   * Int arithmetic wraps on overflow, so incrementing Int.MaxValue stores Int.MinValue.
   */
  override protected def opIncrement(x: Int): Int = x + 1

  override protected def opPlus(a: Int, b: Int): Int = a + b

  override protected def opDecrement(x: Int): Int = x - 1

  override protected def opMinus(a: Int, b: Int): Int = a - b
}
