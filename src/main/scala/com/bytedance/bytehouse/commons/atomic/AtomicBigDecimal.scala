/*
 * Gives the mixed-in increment, add, decrement and subtract traits their BigDecimal arithmetic
 * over the value held by AtomicRefBase.
 */
package com.bytedance.bytehouse.commons.atomic

final class AtomicBigDecimal(initValue: BigDecimal)
  extends AtomicRefBase[BigDecimal](initValue)
    with AtomicTransformationIncrement[BigDecimal]
    with AtomicTransformationAdd[BigDecimal]
    with AtomicTransformationDecrement[BigDecimal]
    with AtomicTransformationSubtract[BigDecimal] {

  /**
   * Adds one at the scale x already has, so 2.50 becomes 3.50.
   */
  override protected def opIncrement(x: BigDecimal): BigDecimal = x + 1

  override protected def opPlus(a: BigDecimal, b: BigDecimal): BigDecimal = a + b

  override protected def opDecrement(x: BigDecimal): BigDecimal = x - 1

  override protected def opMinus(a: BigDecimal, b: BigDecimal): BigDecimal = a - b

}
