/*
 * Sets up the shared xxHash64 hashing base with a seed and argument count, with no null hash and
 * no argument rewriting.
 */
package com.bytedance.bytehouse.clickhouse.functions

import com.google.common.primitives.UnsignedLong

class XxHash64(seed: Long, numArgs: Int) extends AbstractXxHash64("xxHash64", seed, numArgs) {
  final override   protected val nullHash: UnsignedLong                 = null
  /**
   * Identity passes the argument sequence to the base class unchanged, in its original order.
   */
  final override   protected val prepareMultiArgs: Seq[Any] => Seq[Any] = identity
}

/**
 * Shared instance with seed 0 taking a single argument.
 */
object XxHash64 extends XxHash64(0L, 1)
