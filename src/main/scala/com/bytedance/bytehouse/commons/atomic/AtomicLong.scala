/*
 * A Long atom stored as itself, with identity conversions. Its increment, add, decrement and
 * subtract each run as one read-modify-write under the atom's lock.
 */
package com.bytedance.bytehouse.commons.atomic

final class AtomicLong(initValue: Long)
  extends AtomicLongNumberBase[Long](initValue)
    with AtomicTransformationIncrement[Long]
    with AtomicTransformationAdd[Long]
    with AtomicTransformationDecrement[Long]
    with AtomicTransformationSubtract[Long] {

  override protected def toLong(x: Long): Long = x

  override protected def fromLong(n: Long): Long = n

  /**
   * Long arithmetic wraps on overflow, so incrementing Long.MaxValue stores Long.MinValue.
   */
  override protected def opIncrement(x: Long): Long = x + 1

  override protected def opPlus(a: Long, b: Long): Long = a + b

  override protected def opDecrement(x: Long): Long = x - 1

  override protected def opMinus(a: Long, b: Long): Long = a - b
}
