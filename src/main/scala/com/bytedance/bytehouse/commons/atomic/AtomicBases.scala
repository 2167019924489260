/*
 * Storage bases for atoms: each keeps its value in a java.util.concurrent atomic and supplies only
 * apply and put, while locking stays in AtomicLike. The Int and Long bases convert values through
 * subclass hooks.
 */
package com.bytedance.bytehouse.commons.atomic

import java.util.concurrent.atomic.{AtomicInteger => JAtomicInteger, AtomicLong => JAtomicLong, AtomicReference => JAtomicReference}

abstract class AtomicRefBase[T](initValue: T) extends AtomicLike[T] {
  private val underlying = new JAtomicReference[T](initValue)

  final override def apply(): T = underlying.get

  final override protected def put(value: T): Unit = underlying.set(value)
}

/**
 * Stores T as an Int through toInt and fromInt.
 */
abstract class AtomicIntBase[T](initValue: T) extends AtomicLike[T] {
  protected def toInt(x: T): Int

  protected def fromInt(n: Int): T

  /**
   * toInt runs on initValue while this base is being built, before subclass fields are set, so an
   * override must not read subclass state.
   */
  private val underlying = new JAtomicInteger(toInt(initValue))

  final override def apply(): T = fromInt(underlying.get)

  final override protected def put(value: T): Unit = underlying.set(toInt(value))
}

/**
 * Adds nothing to AtomicIntBase and only marks it as a numeric atom.
 */
abstract class AtomicIntNumberBase[T](initValue: T) extends AtomicIntBase[T](initValue)

/**
 * Stores T as a Long through toLong and fromLong.
 */
abstract class AtomicLongNumberBase[T](initValue: T) extends AtomicLike[T] {
  protected def toLong(x: T): Long

  protected def fromLong(n: Long): T

  /**
   * As with the Int base, toLong runs during construction and must not depend on subclass fields.
   */
  private val underlying = new JAtomicLong(toLong(initValue))

  final override def apply(): T = fromLong(underlying.get)

  final override protected def put(value: T): Unit = underlying.set(toLong(value))
}
