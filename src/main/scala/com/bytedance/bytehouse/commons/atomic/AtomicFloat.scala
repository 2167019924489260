/*
 * Holds a Float, zero unless an initial value is given, in the atomic number base by encoding it
 * as its Int bit pattern, and supplies plain floating-point increment, add, decrement and subtract
 * steps.
 */
package com.bytedance.bytehouse.commons.atomic

final class AtomicFloat(initValue: Float = 0.0f)
  extends AtomicIntNumberBase[Float](initValue)
    with AtomicTransformationIncrement[Float]
    with AtomicTransformationAdd[Float]
    with AtomicTransformationDecrement[Float]
    with AtomicTransformationSubtract[Float] {

  /**
   * This is a bit reinterpretation, not a numeric conversion, so 1.0f maps to 1065353216 and
   * fromInt(toInt(x)) restores x exactly, except that every NaN becomes one canonical NaN.
   */
  override protected def toInt(x: Float): Int = java.lang.Float.floatToIntBits(x)

  override protected def fromInt(n: Int): Float = java.lang.Float.intBitsToFloat(n)

  /**
   * Above 16777216 (2^24), adding 1.0f is lost to rounding, so an increment can leave the value
   * unchanged.
   */
  override protected def opIncrement(x: Float): Float = x + 1.0f

  override protected def opPlus(a: Float, b: Float): Float = a + b

  override protected def opDecrement(x: Float): Float = x - 1.0f

  override protected def opMinus(a: Float, b: Float): Float = a - b
}
