/*
 * Keeps a Double in AtomicLongNumberBase as its raw IEEE 754 bits and gives the mixed-in traits
 * their Double arithmetic.
 */
package com.bytedance.bytehouse.commons.atomic

final class AtomicDouble(initValue: Double = 0.0)
  extends AtomicLongNumberBase[Double](initValue)
    with AtomicTransformationIncrement[Double]
    with AtomicTransformationAdd[Double]
    with AtomicTransformationDecrement[Double]
    with AtomicTransformationSubtract[Double] {

  /**
   * doubleToLongBits folds every NaN into one canonical pattern, so a stored NaN reads back as the
   * standard NaN.
   */
  override protected def toLong(x: Double): Long = java.lang.Double.doubleToLongBits(x)

  override protected def fromLong(n: Long): Double = java.lang.Double.longBitsToDouble(n)

  override protected def opIncrement(x: Double): Double = x + 1.0

  override protected def opPlus(a: Double, b: Double): Double = a + b

  override protected def opDecrement(x: Double): Double = x - 1.0

  override protected def opMinus(a: Double, b: Double): Double = a - b

}
