/*
 * Holds a Char in the atomic number base and supplies its Int conversions plus increment, add,
 * decrement and subtract steps that wrap within the unsigned 16-bit range.
 */
package com.bytedance.bytehouse.commons.atomic

final class AtomicChar(initValue: Char)
  extends AtomicIntNumberBase[Char](initValue)
    with AtomicTransformationIncrement[Char]
    with AtomicTransformationAdd[Char]
    with AtomicTransformationDecrement[Char]
    with AtomicTransformationSubtract[Char] {

  override protected def toInt(x: Char): Int = x.toInt

  /**
   * n.toChar keeps the low 16 bits, so fromInt(-1) yields the char 65535, and toInt then returns
   * 65535 rather than -1.
   */
  override protected def fromInt(n: Int): Char = n.toChar

  override protected def opIncrement(x: Char): Char = (x + 1).toChar

  /**
   * Sums past 65535 wrap around, so 65535 + 1 becomes 0.
   */
  override protected def opPlus(a: Char, b: Char): Char = (a + b).toChar

  /**
   * Char is an unsigned 16-bit type, so decrementing 0 wraps to 65535 instead of going negative.
   */
  override protected def opDecrement(x: Char): Char = (x - 1).toChar

  override protected def opMinus(a: Char, b: Char): Char = (a - b).toChar
}
