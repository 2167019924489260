/*
 * Gives the mixed-in increment, add, decrement and subtract traits their BigInt arithmetic over
 * the value held by AtomicRefBase.
 */
package com.bytedance.bytehouse.commons.atomic

final class AtomicBigInt(initValue: BigInt)
  extends AtomicRefBase[BigInt](initValue)
    with AtomicTransformationIncrement[BigInt]
    with AtomicTransformationAdd[BigInt]
    with AtomicTransformationDecrement[BigInt]
    with AtomicTransformationSubtract[BigInt] {

  override protected def opIncrement(x: BigInt): BigInt = x + 1

  override protected def opPlus(a: BigInt, b: BigInt): BigInt = a + b

  /**
   * BigInt has no lower bound, so decrementing never wraps: 0 becomes -1.
   */
  override protected def opDecrement(x: BigInt): BigInt = x - 1

  override protected def opMinus(a: BigInt, b: BigInt): BigInt = a - b

}
