/*
 * A plain reference atom, which Atomic builds for values other than Boolean, Int or Long.
 */
package com.bytedance.bytehouse.commons.atomic

final class AtomicRef[T](initValue: T) extends AtomicRefBase[T](initValue)
