package com.bytedance.bytehouse.commons.atomic

import com.bytedance.bytehouse.commons.ChainingOps._

/**
 * Operations shared by every atom. Reads never lock. Every change and `foreach` run under the
 * atom's lock, so a value handed to `foreach` is not swapped out while `f` runs on it.
 */
trait AtomicLike[T] extends Serializable {

  def apply(): T

  /** Stores the value; callers hold the lock. */
  protected def put(value: T): Unit

  final def set(value: T): Unit = synchronized(put(value))

  final def :=(value: T): Unit = set(value)

  /**
   * Compares with `==`, so two equal values of a reference type count as the same.
   */
  final def compareAndSet(expect: T, value: T): Boolean =
    synchronized((apply() == expect).tap(if (_) put(value)))

  /**
   * An exception from f propagates and leaves the value unchanged.
   */
  final def getAndTransform(f: T => T): T = synchronized(apply().tap(x => put(f(x))))

  final def transformAndGet(f: T => T): T = synchronized(f(apply()).tap(put))

  final def transform(f: T => T): Unit = getAndTransform(f)

  /**
   * Runs f on the current value while holding the lock, so it could be blocked by contention.
   */
  final def foreach[U](f: T => U): Unit = synchronized(f(apply()))

  override def toString: String = String.valueOf(apply())
}
