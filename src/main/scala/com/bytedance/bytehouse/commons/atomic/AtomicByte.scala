/*
 * Holds a Byte in the atomic number base and supplies its Int conversions plus wrapping increment,
 * add, decrement and subtract steps for the mixed-in transformation traits.
 */
package com.bytedance.bytehouse.commons.atomic

final class AtomicByte(initValue: Byte)
  extends AtomicIntNumberBase[Byte](initValue)
    with AtomicTransformationIncrement[Byte]
    with AtomicTransformationAdd[Byte]
    with AtomicTransformationDecrement[Byte]
    with AtomicTransformationSubtract[Byte] {

  override protected def toInt(x: Byte): Int = x.toInt

  /**
   * n.toByte keeps only the low 8 bits, so fromInt(200) yields -56, and toInt then gives -56
   * rather than 200.
   */
  override protected def fromInt(n: Int): Byte = n.toByte

  /**
   * The sum is computed as Int and then truncated to Byte, so 127 + 1 wraps to -128.
   */
  override protected def opIncrement(x: Byte): Byte = (x + 1).toByte

  override protected def opPlus(a: Byte, b: Byte): Byte = (a + b).toByte

  override protected def opDecrement(x: Byte): Byte = (x - 1).toByte

  /**
   * The difference wraps like the sum: -128 minus 1 gives 127.
   */
  override protected def opMinus(a: Byte, b: Byte): Byte = (a - b).toByte
}
