package com.bytedance.bytehouse.commons.atomic

import com.bytedance.bytehouse.commons.atomic.AtomicMagnet.AtomicLongMagnet

/**
 * Builds the atom that fits the initial value: Boolean, Int and Long get their own atoms, any
 * other value (or an explicit type argument) an AtomicRef.
 */
object Atomic {
  def apply(initValue: Boolean): AtomicBoolean = new AtomicBoolean(initValue)

  def apply(initValue: Int): AtomicInt = new AtomicInt(initValue)

  def apply(initValue: Long): AtomicLong = new AtomicLong(initValue)

  def apply(magnet: AtomicLongMagnet): AtomicLong = new AtomicLong(magnet.initValue)

  def apply[T](initValue: T): AtomicRef[T] = new AtomicRef(initValue)
}

object AtomicMagnet {
  final case class AtomicLongMagnet(initValue: Long)
}
