/*
 * Mixins that add arithmetic to an atom. Each one supplies a single op hook and runs it through
 * transform, so the read, the op and the write happen together under one lock.
 */
package com.bytedance.bytehouse.commons.atomic

trait AtomicTransformationIncrement[T] { self: AtomicLike[T] =>
  protected def opIncrement(x: T): T

  final def increment(): Unit = transform(opIncrement)

  /**
   * Returns the value after the increment, not the value before it.
   */
  final def incrementAndGet: T = transformAndGet(opIncrement)
}

trait AtomicTransformationAdd[T] { self: AtomicLike[T] =>
  protected def opPlus(a: T, b: T): T

  /**
   * For example, with the value 3, += 5 stores 8 in one locked step.
   */
  final def +=(x: T): Unit = transform(opPlus(_, x))
}

trait AtomicTransformationDecrement[T] { self: AtomicLike[T] =>
  protected def opDecrement(x: T): T

  final def decrement(): Unit = transform(opDecrement)
}

trait AtomicTransformationSubtract[T] { self: AtomicLike[T] =>
  protected def opMinus(a: T, b: T): T

  final def -=(x: T): Unit = transform(opMinus(_, x))
}
