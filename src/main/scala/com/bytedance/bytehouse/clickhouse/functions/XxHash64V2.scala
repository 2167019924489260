/*
 * Specializes the shared xxHash64 base with a fixed null hash and its own argument preparation;
 * the companion object uses seed 0 and one argument.
 */
package com.bytedance.bytehouse.clickhouse.functions

import com.google.common.primitives.UnsignedLong

sealed class XxHash64V2(seed: Long, numArgs: Int)
  extends AbstractXxHash64(name = "xxHash64V2", seed, numArgs) {

  protected final override val nullHash = UnsignedLong.valueOf(2654435769L)

  protected final override val prepareMultiArgs: Seq[Any] => Seq[Any] = {
    // The first argument is kept even if null, and later nulls are dropped, so Seq(null, 1, null)
    // becomes Seq(null, 1).
    case head +: tail => head +: tail.filter(_ != null)
    case other        => other
  }

}

object XxHash64V2 extends XxHash64V2(seed = 0, numArgs = 1)
